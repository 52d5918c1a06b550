package com.teldatro.module.shared.es7x;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The write index and backing indices of aliases, and the entries that refresh listeners made
 * for them. {@code refresh} reads the alias anew from Elasticsearch.
 */
public interface ElasticsearchManager {

    String writeIndex(String alias);

    String writeIndex(String alias, boolean refresh);

    List<String> backingIndex(String alias, int limit);

    List<String> backingIndex(String alias, int limit, boolean refresh);

    List<String> backingIndex(String alias, Comparator<String> comparator, int limit);

    List<String> backingIndex(String alias, Comparator<String> comparator, int limit, boolean refresh);

    List<String> backingIndex(String alias, Predicate<String> filter);

    List<String> backingIndex(String alias, Predicate<String> filter, boolean refresh);

    Entry get(String alias, String key);
}
