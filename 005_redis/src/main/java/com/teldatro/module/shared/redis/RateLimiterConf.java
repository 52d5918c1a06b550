/*
 * Holds a limiter's rate as rate permits per rateInterval of timeUnit, with Lombok generating
 * getters, setters, equals and toString.
 */
package com.teldatro.module.shared.redis;

import com.teldatro.kernel.shared.Model;

import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class RateLimiterConf implements Model {

    private long rate;

    private long rateInterval;

    private TimeUnit timeUnit;
}
