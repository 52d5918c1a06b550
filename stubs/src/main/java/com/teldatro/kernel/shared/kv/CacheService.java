package com.teldatro.kernel.shared.kv;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the kernel library's key-value cache: only the calls that the built code makes.
 * The timeout bounds the wait for the cache's lock.
 */
public interface CacheService<K, V> {

    V putIfAbsentAndGet(K key, Supplier<V> supplier, long timeout, TimeUnit unit);

    V updateAndGet(K key, Function<V, V> function, long timeout, TimeUnit unit);

    /**
     * A map under one reentrant lock, so a supplier or function may call the same cache again.
     */
    class MapCacheService<K, V> implements CacheService<K, V> {

        private final Map<K, V> map = new HashMap<>();
        private final ReentrantLock lock;
        private final RemovedCallBack removedCallBack;

        public MapCacheService(boolean fair) {
            this(fair, null);
        }

        public MapCacheService(boolean fair, RemovedCallBack removedCallBack) {
            this.lock = new ReentrantLock(fair);
            this.removedCallBack = removedCallBack;
        }

        @Override
        public V putIfAbsentAndGet(K key, Supplier<V> supplier, long timeout, TimeUnit unit) {
            lock(timeout, unit);
            try {
                V value = map.get(key);
                if (value == null) {
                    value = supplier.get();
                    if (value != null) {
                        map.put(key, value);
                    }
                }
                return value;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public V updateAndGet(K key, Function<V, V> function, long timeout, TimeUnit unit) {
            lock(timeout, unit);
            try {
                V old = map.get(key);
                V value = function.apply(old);
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
                if (old != null && old != value && removedCallBack != null) {
                    removedCallBack.call(new Entry<>(key, old), 0L, 0L, 0L);
                }
                return value;
            } finally {
                lock.unlock();
            }
        }

        private void lock(long timeout, TimeUnit unit) {
            try {
                if (!lock.tryLock(timeout, unit)) {
                    throw new IllegalStateException("cache is busy");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }

        public static class Entry<K, V> {
            public final K key;
            public final V value;

            public Entry(K key, V value) {
                this.key = key;
                this.value = value;
            }
        }

        public interface RemovedCallBack {
            void call(Entry entry, long startTime, long scanTime, long expiredTime);
        }
    }
}
