package com.teldatro.module.shared.es7x;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

/**
 * An alias as a manager last read it: its write index, its backing indices in the manager's order
 * and its listeners' entries.
 */
@Data
public class Alias {

    private BackingIndex write;
    private List<BackingIndex> backingIndexList;
    private Map<String, Entry> entryMap = new ConcurrentHashMap<>();
}
