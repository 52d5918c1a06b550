package com.teldatro.module.shared.spring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects named figures of this process, such as the session filter's gateway token counts.
 */
public final class InfoCollector {

    private static final InfoCollector INSTANCE = new InfoCollector();

    private final Map<String, String> info = new ConcurrentHashMap<>();

    private InfoCollector() {
    }

    public static InfoCollector getOrCreate() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        info.put(key, value);
    }

    public String get(String key) {
        return info.get(key);
    }
}
