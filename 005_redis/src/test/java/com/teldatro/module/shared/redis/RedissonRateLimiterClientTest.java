/*
 * Builds a Spring context once per class, in the static block, holding a Redisson client and
 * RedissonRateLimiterClient. Each test then checks, through Redisson's own limiter API, what the
 * client stores. getOrCreate and setIfAbsent keep an existing rate, upset overwrites it, and a
 * limiter grants no more than its rate per interval. Every test uses fresh random names, so tests
 * do not share limiter keys.
 */
package com.teldatro.module.shared.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The rate limiter client on the real Redis that the system property redis.address names
 * (default redis://localhost:6379).
 */
class RedissonRateLimiterClientTest {

    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    static final RateLimiterClient client;
    static final RedissonClient redisson;

    static {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://localhost:6379"));
        // The shutdown destroy method makes context.close() in the AfterAll method shut down the
        // Redisson client.
        context.registerBean(RedissonClient.class, () -> Redisson.create(config), bd -> bd.setDestroyMethodName("shutdown"));
        context.register(RedissonRateLimiterClient.class);
        // Beans are fetched only after refresh, which creates them.
        context.refresh();
        client = context.getBean(RateLimiterClient.class);
        redisson = context.getBean(RedissonClient.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    private static String name() {
        // A random UUID per name keeps tests clear of any rate already stored in Redis under an
        // earlier name.
        return "test-" + UUID.randomUUID();
    }

    private static long storedRate(String name) {
        // Reads the rate as Redis holds it, independent of the client under test.
        return redisson.getRateLimiter(name).getConfig().getRate();
    }

    @Test
    void getOrCreateStoresANewRateAndKeepsAnExistingOne() {
        String fresh = name();
        assertThat(client.getOrCreate(fresh, 5).name()).isEqualTo(fresh);
        assertThat(storedRate(fresh)).isEqualTo(5L);
        // getOrCreate(fresh, 5) stores 5 permits per 1000 ms interval.
        assertThat(redisson.getRateLimiter(fresh).getConfig().getRateInterval()).isEqualTo(1000L);

        String existing = name();
        redisson.getRateLimiter(existing).trySetRate(RateType.OVERALL, 2, 1, org.redisson.api.RateIntervalUnit.SECONDS);
        // The rate stored beforehand, 2 per second, stays in place although 9 is asked for.
        client.getOrCreate(existing, 9);
        assertThat(storedRate(existing)).isEqualTo(2L);
    }

    @Test
    void getUpsetAndSetIfAbsent() {
        String name = name();
        redisson.getRateLimiter(name).trySetRate(RateType.OVERALL, 3, 1, org.redisson.api.RateIntervalUnit.SECONDS);
        RateLimiter limiter = client.get(name);
        // With a rate of 3 per second, 3 permits at once succeed and a fourth in the same second
        // fails.
        assertThat(limiter.tryAcquire(3)).isTrue();
        assertThat(limiter.tryAcquire(1)).isFalse();

        client.upset(name, 7);
        assertThat(storedRate(name)).isEqualTo(7L);
        // setIfAbsent leaves the 7 written by upset, and fills in only the absent name below.
        client.setIfAbsent(name, 1);
        assertThat(storedRate(name)).isEqualTo(7L);

        String absent = name();
        client.setIfAbsent(absent, 4);
        assertThat(storedRate(absent)).isEqualTo(4L);
    }

    @Test
    void grantsNoMoreThanTheRateAndAcquireWaits() throws Exception {
        try (RateLimiter limiter = client.getOrCreate(name(), 2)) {
            // With a rate of 2, two single permits are granted at once and a third is refused.
            assertThat(limiter.tryAcquire(1, 0, TimeUnit.MILLISECONDS)).isTrue();
            assertThat(limiter.tryAcquire(0, TimeUnit.MILLISECONDS)).isTrue();
            assertThat(limiter.tryAcquire(1)).isFalse();
            long start = System.nanoTime();
            limiter.acquire();
            // acquire blocks until the interval frees a permit, so more than 200 ms is expected to
            // pass.
            assertThat(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).isGreaterThan(200L);
            limiter.acquire(1);
        }
    }
}
