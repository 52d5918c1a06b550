/*
 * Builds RedisRateLimiter wrappers around Redisson rate limiters and keeps them in one map keyed
 * by limiter name. get and getOrCreate read the configuration Redisson already holds in Redis, and
 * getOrCreate writes the supplied rate only when Redis reports none. upset rebuilds the entry and
 * applies the given rate even if Redis has one, while setIfAbsent rebuilds it but keeps a rate
 * Redis already holds. The int overloads turn ratePerSec into ratePerSec permits per one second.
 */
package com.teldatro.module.shared.redis;

import com.teldatro.kernel.shared.kv.CacheService;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RRateLimiter;
import org.redisson.api.RateLimiterConfig;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedissonRateLimiterClient implements RateLimiterClient {

    /**
     * Static, so every instance of this client in the JVM shares one cache rather than each Spring
     * bean having its own.
     */
    private static final CacheService<String, RateLimiter> RATE_LIMITERS = new CacheService.MapCacheService<>(true);

    @Autowired
    private RedissonClient redissonClient;

    @Override
    public RateLimiter get(final String name) {
        // The supplier builds the wrapper from whatever rate Redis currently stores and writes
        // nothing back to Redis.
        return RATE_LIMITERS.putIfAbsentAndGet(name, new Supplier<RateLimiter>() {
            @Override
            public RateLimiter get() {
                RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
                RateLimiterConfig config = rateLimiter.getConfig();
                RateLimiterConf rateLimiterConf = new RateLimiterConf();
                rateLimiterConf.setRate(config.getRate());
                rateLimiterConf.setRateInterval(config.getRateInterval());
                // Redisson reports the interval in milliseconds, so the unit is fixed to
                // MILLISECONDS; a limiter of 50 per second reads back as rate 50, interval 1000.
                rateLimiterConf.setTimeUnit(TimeUnit.MILLISECONDS);
                return new RedisRateLimiter(name, rateLimiter, rateLimiterConf);
            }
        }, 15, TimeUnit.SECONDS);
    }

    @Override
    public RateLimiter getOrCreate(final String name, final int ratePerSec) {
        // ratePerSec becomes rate ratePerSec, interval 1, unit SECONDS; for example 50 gives 50
        // permits per second.
        RateLimiterConf rateLimiterConf = new RateLimiterConf();
        rateLimiterConf.setRate(ratePerSec);
        rateLimiterConf.setRateInterval(1L);
        rateLimiterConf.setTimeUnit(TimeUnit.SECONDS);
        return getOrCreate(name, rateLimiterConf);
    }

    @Override
    public RateLimiter getOrCreate(final String name, final RateLimiterConf rateLimiterConf) {
        return RATE_LIMITERS.putIfAbsentAndGet(name, () -> {
            RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
            RateLimiterConfig config = rateLimiter.getConfig();
            // no rate configured in Redis yet (Redisson then reports rate 0): apply the given one
            if (config == null || config.getRate() == null || config.getRate() == 0L) {
                RedisRateLimiter redisRateLimiter = new RedisRateLimiter(name, rateLimiter, rateLimiterConf);
                // Applies the supplied rate through the wrapper, so Redis then holds the same rate
                // the wrapper's conf describes.
                redisRateLimiter.setRate(rateLimiterConf.getRate(), rateLimiterConf.getRateInterval(), rateLimiterConf.getTimeUnit());
                return redisRateLimiter;
            } else {
                // Redis already has a rate, so the wrapper is built from that stored rate and
                // interval and the caller's conf is ignored.
                RateLimiterConf rlc = new RateLimiterConf();
                rlc.setRate(config.getRate());
                rlc.setRateInterval(config.getRateInterval());
                rlc.setTimeUnit(TimeUnit.MILLISECONDS);
                return new RedisRateLimiter(name, rateLimiter, rlc);
            }
        }, 15, TimeUnit.SECONDS);
    }

    @Override
    public RateLimiter upset(final String name, final RateLimiterConf rateLimiterConf) {
        // Unlike getOrCreate, the cached entry is replaced by a new wrapper, and the given rate is
        // applied whether or not Redis already held one.
        return RATE_LIMITERS.updateAndGet(name, old -> {
            RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
            RedisRateLimiter redisRateLimiter = new RedisRateLimiter(name, rateLimiter, rateLimiterConf);
            redisRateLimiter.setRate(rateLimiterConf.getRate(), rateLimiterConf.getRateInterval(), rateLimiterConf.getTimeUnit());
            return redisRateLimiter;
        }, 15, TimeUnit.SECONDS);
    }

    @Override
    public RateLimiter upset(String name, int ratePerSec) {
        // Same one-second conversion as getOrCreate, so upset(name, 50) sets 50 permits per
        // second.
        RateLimiterConf rateLimiterConf = new RateLimiterConf();
        rateLimiterConf.setRate(ratePerSec);
        rateLimiterConf.setRateInterval(1L);
        rateLimiterConf.setTimeUnit(TimeUnit.SECONDS);
        return upset(name, rateLimiterConf);
    }

    @Override
    public RateLimiter setIfAbsent(String name, int ratePerSec) {
        RateLimiterConf rateLimiterConf = new RateLimiterConf();
        rateLimiterConf.setRate(ratePerSec);
        rateLimiterConf.setRateInterval(1L);
        rateLimiterConf.setTimeUnit(TimeUnit.SECONDS);
        return RATE_LIMITERS.updateAndGet(name, old -> {
            RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
            RedisRateLimiter redisRateLimiter = new RedisRateLimiter(name, rateLimiter, rateLimiterConf);
            // trySetRate reports whether the rate was written; it is not written when Redis
            // already holds a rate for this name.
            boolean applied = redisRateLimiter.trySetRate(rateLimiterConf.getRate(), rateLimiterConf.getRateInterval(), rateLimiterConf.getTimeUnit());
            // a rate already exists in Redis: use the existing configuration
            if (!applied) {
                // The returned wrapper then carries the stored Redis rate in MILLISECONDS as built
                // by get, not the requested ratePerSec.
                return get(name);
            }
            return redisRateLimiter;
        }, 15, TimeUnit.SECONDS);
    }
}
