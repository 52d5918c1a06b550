/*
 * Looks up and configures named rate limiters: fetch one, create one with a given rate, overwrite
 * its rate through upset, or set a rate only when none exists yet.
 */
package com.teldatro.module.shared.redis;

public interface RateLimiterClient {

    RateLimiter get(String name);

    RateLimiter getOrCreate(String name, int ratePerSec);

    RateLimiter getOrCreate(String name, RateLimiterConf rateLimiterConf);

    RateLimiter upset(String name, RateLimiterConf rateLimiterConf);

    RateLimiter upset(String name, int ratePerSec);

    RateLimiter setIfAbsent(String name, int ratePerSec);

}
