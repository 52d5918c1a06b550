/*
 * Contract for a named, closeable limiter that hands out permits, either blocking through acquire
 * or giving up after a timeout through tryAcquire.
 */
package com.teldatro.module.shared.redis;

import java.util.concurrent.TimeUnit;

public interface RateLimiter extends AutoCloseable {

    void acquire();

    void acquire(long permits);

    boolean tryAcquire(long permits, long timeout, TimeUnit unit);

    boolean tryAcquire(long timeout, TimeUnit unit);

    boolean tryAcquire(long permits);

    String name();
}
