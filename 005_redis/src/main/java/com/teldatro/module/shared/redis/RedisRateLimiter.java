package com.teldatro.module.shared.redis;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RRateLimiter;
import org.redisson.api.RateType;

/**
 * A RateLimiter over one Redisson limiter; the rate is shared by every client of the same name.
 */
public class RedisRateLimiter implements RateLimiter {

    private final String name;
    private final RRateLimiter rateLimiter;
    private final RateLimiterConf rateLimiterConf;

    public RedisRateLimiter(String name, RRateLimiter rateLimiter, RateLimiterConf rateLimiterConf) {
        this.name = name;
        this.rateLimiter = rateLimiter;
        this.rateLimiterConf = rateLimiterConf;
    }

    /**
     * Overwrites the rate stored in Redis.
     */
    public void setRate(long rate, long rateInterval, TimeUnit unit) {
        rateLimiter.setRate(RateType.OVERALL, rate, Duration.ofMillis(unit.toMillis(rateInterval)));
    }

    /**
     * Stores the rate only where Redis holds none, and says whether it did.
     */
    public boolean trySetRate(long rate, long rateInterval, TimeUnit unit) {
        return rateLimiter.trySetRate(RateType.OVERALL, rate, Duration.ofMillis(unit.toMillis(rateInterval)));
    }

    @Override
    public void acquire() {
        rateLimiter.acquire();
    }

    @Override
    public void acquire(long permits) {
        rateLimiter.acquire(permits);
    }

    @Override
    public boolean tryAcquire(long permits, long timeout, TimeUnit unit) {
        return rateLimiter.tryAcquire(permits, timeout, unit);
    }

    @Override
    public boolean tryAcquire(long timeout, TimeUnit unit) {
        return rateLimiter.tryAcquire(timeout, unit);
    }

    @Override
    public boolean tryAcquire(long permits) {
        return rateLimiter.tryAcquire(permits);
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Holds nothing to release: the Redisson client belongs to the caller and Redis keeps the rate
     * for the other users of the name.
     */
    @Override
    public void close() {
    }

}
