/*
 * Passes each ElasticsearchManager call, with the same arguments and result, to whatever manager()
 * returns at that moment. A subclass picks the target by implementing that one method, and because
 * it is asked again on every call it may hand back a different manager each time.
 */
package com.teldatro.module.shared.es7x;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Forwards every call to {@link #manager()}.
 */
public abstract class ElasticsearchManagerProxy implements ElasticsearchManager {

    /**
     * Called afresh on every forwarded call and never cached here, so the delegate must be ready
     * before the first call; a null result makes each method throw NullPointerException.
     */
    protected abstract ElasticsearchManager manager();

    @Override
    public String writeIndex(String alias) {
        return manager().writeIndex(alias);
    }

    /**
     * The refresh flag passes through as given, so whether Elasticsearch is read again is left to
     * the delegate.
     */
    @Override
    public String writeIndex(String alias, boolean refresh) {
        return manager().writeIndex(alias, refresh);
    }

    @Override
    public List<String> backingIndex(String alias, int limit) {
        return manager().backingIndex(alias, limit);
    }

    @Override
    public List<String> backingIndex(String alias, int limit, boolean refresh) {
        return manager().backingIndex(alias, limit, refresh);
    }

    @Override
    public List<String> backingIndex(String alias, Comparator<String> comparator, int limit) {
        return manager().backingIndex(alias, comparator, limit);
    }

    @Override
    public List<String> backingIndex(String alias, Comparator<String> comparator, int limit, boolean refresh) {
        return manager().backingIndex(alias, comparator, limit, refresh);
    }

    @Override
    public List<String> backingIndex(String alias, Predicate<String> filter) {
        return manager().backingIndex(alias, filter);
    }

    @Override
    public List<String> backingIndex(String alias, Predicate<String> filter, boolean refresh) {
        return manager().backingIndex(alias, filter, refresh);
    }

    @Override
    public Entry get(String alias, String key) {
        return manager().get(alias, key);
    }
}
