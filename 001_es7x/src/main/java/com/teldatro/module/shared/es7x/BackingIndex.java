package com.teldatro.module.shared.es7x;

import lombok.Data;

/**
 * One index behind an alias, and whether it is the alias's write index.
 */
@Data
public class BackingIndex {

    private String index;
    private boolean write;
}
