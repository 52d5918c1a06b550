/*
 * Resolves an alias's backing indices and write index, and caches the result per alias under the
 * key "writeIndex:" plus the alias. Every public lookup goes through refreshAlias, which asks
 * ElasticsearchOperations.backingIndex for the alias only when the cache holds nothing for it or
 * the caller asks for a refresh. It then sorts the indices with the constructor's comparator and
 * collects extra entries from the refresh listeners. writeIndex, the backingIndex overloads and
 * get all read from that cached Alias, so they share one view of each alias.
 */
package com.teldatro.module.shared.es7x;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public class SimpleElasticsearchManager implements ElasticsearchManager {

    private final ElasticsearchOperations elasticsearchOperations;
    private final Comparator<String> comparator;
    private final List<AliasIndexRefreshListener> aliasIndexRefreshListenerList;

    public SimpleElasticsearchManager(
            ElasticsearchOperations elasticsearchOperations,
            Comparator<String> comparator,
            List<AliasIndexRefreshListener> aliasIndexRefreshListenerList
    ) {
        this.elasticsearchOperations = elasticsearchOperations;
        this.comparator = comparator;
        // A null or empty listener list becomes an immutable empty list, so the listener loop in
        // refreshAlias needs no null check.
        this.aliasIndexRefreshListenerList = Util.isEmpty(aliasIndexRefreshListenerList) ?
                List.of() : aliasIndexRefreshListenerList;
    }

    /**
     * The removal callback does nothing, so removing a cached alias only drops the entry.
     */
    private final CacheService<String, Object> cache = new CacheService.MapCacheService(true,
            new CacheService.MapCacheService.RemovedCallBack() {
                @Override
                public void call(CacheService.MapCacheService.Entry entry, long startTime, long scanTime,
                                long expiredTime) {

                }
            });

    @Override
    public String writeIndex(String alias) {
        return this.writeIndex(alias, false);
    }

    @Override
    public String writeIndex(String alias, boolean refresh) {
        Alias als = refreshAlias(alias, refresh);
        // Write is null when no backing index carries the write flag. Callers get an
        // IllegalStateException here rather than a null index name.
        if (als.getWrite() == null) {
            throw new IllegalStateException("no write index for alias: " + alias);
        }
        return als.getWrite().getIndex();
    }

    protected Alias refreshAlias(String alias, boolean refresh) {
        // The function receives the value already cached for this alias. It returns that value
        // untouched unless refresh is set or nothing is cached, so a repeated call without refresh
        // makes no request to Elasticsearch. A one-second time value is passed to the cache with
        // it.
        return (Alias) this.cache.updateAndGet("writeIndex:" + alias, new Function<>() {

            @Override
            public Object apply(Object current) {
                if (refresh || current == null) {
                    Alias als = new Alias();
                    List<ElasticsearchOperations.AliasIndex> aliasIndexList =
                            elasticsearchOperations.backingIndex(alias);
                    List<BackingIndex> backingIndexList = new ArrayList<>(aliasIndexList.size());
                    // Stays null if no backing index is flagged as write, and writeIndex then
                    // reports that the alias has none. If several are flagged, the last one wins.
                    BackingIndex write = null;
                    for (ElasticsearchOperations.AliasIndex aliasIndex : aliasIndexList) {
                        BackingIndex backingIndex = new BackingIndex();
                        backingIndex.setIndex(aliasIndex.getIndex());
                        backingIndex.setWrite(aliasIndex.isWrite());
                        backingIndexList.add(backingIndex);
                        if (aliasIndex.isWrite()) {
                            write = backingIndex;
                            Util.log.info("found write index, refresh alias: " + alias + ", write index: "
                                    + backingIndex.getIndex());
                        }
                    }
                    als.setWrite(write);
                    // With SimpleILMElasticsearchManager's reversed natural order, the list
                    // [a-000001, a-000002] becomes [a-000002, a-000001]. backingIndex(alias, 1)
                    // then returns a-000002.
                    backingIndexList.sort((o1, o2) ->
                            comparator.compare(o1.getIndex(), o2.getIndex()));
                    als.setBackingIndexList(backingIndexList);
                    current = als;

                    // Only the first two sorted entries are logged, which keeps the line short for
                    // aliases with many indices.
                    Util.log.info("refresh alias: " + alias + ", write index: " +
                            (als.getWrite() == null ? null : als.getWrite().getIndex()) + ", limit : " +
                            JSONAccessor.impl().format(backingIndexList.stream().limit(2).toList())
                    );

                    // Listeners run in list order, and a null result is skipped. An exception is
                    // logged and swallowed, so one listener failing neither stops the others nor
                    // discards the refreshed alias. When two listeners return the same key, the
                    // later entry replaces the earlier one.
                    for (AliasIndexRefreshListener aliasIndexRefreshListener : aliasIndexRefreshListenerList) {
                        try {
                            Entry entry = aliasIndexRefreshListener.on(alias, aliasIndexList);
                            if (entry == null) {
                                continue;
                            }
                            als.getEntryMap().put(entry.getKey(), entry);
                        } catch (Exception e) {
                            Util.log.error(e.getMessage(), e);
                        }
                    }
                }
                return current;
            }
        }, 1L, TimeUnit.SECONDS);
    }

    @Override
    public List<String> backingIndex(String alias, int limit) {
        return backingIndex(alias, limit, false);
    }

    @Override
    public List<String> backingIndex(String alias, int limit, boolean refresh) {
        Alias als = refreshAlias(alias, refresh);
        // Keeps the constructor comparator's order from refreshAlias and truncates to limit. A
        // negative limit makes Stream.limit throw IllegalArgumentException.
        return als.getBackingIndexList().stream().map(BackingIndex::getIndex).limit(limit).toList();
    }

    @Override
    public List<String> backingIndex(String alias, Comparator<String> comparator, int limit) {
        return backingIndex(alias, comparator, limit, false);
    }

    @Override
    public List<String> backingIndex(String alias, Comparator<String> comparator, int limit, boolean refresh) {
        Alias als = refreshAlias(alias, refresh);
        // Re-sorts by the caller's comparator, which replaces the constructor's order before limit
        // is applied.
        return als.getBackingIndexList().stream().map(BackingIndex::getIndex)
                .sorted(comparator).limit(limit).toList();
    }

    @Override
    public List<String> backingIndex(String alias, Predicate<String> filter) {
        return backingIndex(alias, filter, false);
    }

    @Override
    public List<String> backingIndex(String alias, Predicate<String> filter, boolean refresh) {
        Alias als = refreshAlias(alias, refresh);
        // Keeps the cached order and applies no limit, so every matching index is returned.
        return als.getBackingIndexList().stream().map(BackingIndex::getIndex).filter(filter).toList();
    }

    @Override
    public Entry get(String alias, String key) {
        // Uses the cached alias without forcing a refresh. A key that no listener produced gives
        // null.
        Alias als = refreshAlias(alias, false);
        if (als == null) {
            return null;
        }
        return als.getEntryMap().get(key);
    }
}
