package com.teldatro.module.shared;

import java.util.List;

import lombok.Data;

/**
 * One page of a search: the total number of hits and the hits of the page.
 */
@Data
public class PageModel<T> {

    private long total;
    private List<T> data;
}
