/*
 * Builds a Spring context holding a RedissonClient and a RedissonRateLimiterClient, then gets a
 * limiter of 3 permits under a name that is new on each run. It tries that limiter ten times,
 * raises it to 6 with upset and tries it again, printing granted or refused for each attempt.
 */
package com.teldatro.example.redis;

import com.teldatro.module.shared.redis.RateLimiter;
import com.teldatro.module.shared.redis.RateLimiterClient;
import com.teldatro.module.shared.redis.RedissonRateLimiterClient;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example: a limiter of 3 permits a second on the Redis that the system property redis.address
 * names (default redis://localhost:6379), tried 10 times in a second, then raised to 6 with upset.
 */
public class RateLimiterExample {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://localhost:6379"));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // shutdown is set as the destroy method, so closing the context at the end of the try
            // also shuts Redisson down.
            context.registerBean(RedissonClient.class, () -> Redisson.create(config), bd -> bd.setDestroyMethodName("shutdown"));
            context.register(RedissonRateLimiterClient.class);
            context.refresh();
            RateLimiterClient client = context.getBean(RateLimiterClient.class);
            String name = "example-" + System.currentTimeMillis();
            take(client.getOrCreate(name, 3));
            take(client.upset(name, 6));
        }
    }

    private static void take(RateLimiter limiter) throws InterruptedException {
        StringBuilder line = new StringBuilder(limiter.name()).append(':');
        // Ten single-permit tries, 100 ms apart, span about one second.
        for (int i = 0; i < 10; i++) {
            line.append(limiter.tryAcquire(1) ? " granted" : " refused");
            Thread.sleep(100);
        }
        System.out.println(line);
    }
}
