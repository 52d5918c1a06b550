/*
 * Drives CacheServiceV2 without durations or listeners. A fixed pool puts keys i-0 to i-9999
 * through putIfAbsentAndGet, and a three-second task logs totals and adds one entry through
 * putAndGet. That task raises stopSchedule after 30 million writes or five minutes, and from then
 * on it returns at once. Nothing here increments expiredCount, so the logged expired figure stays
 * 0.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.ServiceProvider;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheServiceV2;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E2 {
    private static final Logger log = LoggerFactory.getLogger(E2.class);

    private static Map<Comparable, Object> longDelay = new ConcurrentHashMap<>();
    static volatile boolean stopSchedule = false;


    public static void main(String[] args) throws InterruptedException {
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();


        long start = System.currentTimeMillis();

        // None of the calls below passes a duration or time unit.
        CacheServiceV2<String> CS = CacheServiceV2.impl();


        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


        Random random = new Random();
        // Keys i-0 to i-9999 are distinct, so writeCount after this batch shows how many suppliers
        // the cache ran.
        for (int i = 0; i < 10000; i++) {
            int j = i;


            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    int time = random.nextInt(10, 180 * 1000 * 1);
                    CS.putIfAbsentAndGet("i-" + j, new ServiceProvider<String>() {
                        @Override
                        public String get() {
                            writeCount.incrementAndGet();
                            return "expired(ms): " + time;
                        }
                    });
                }
            });
        }


        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            // Previous expiry total, used for the per-interval delta in the log.
            long temp;

            @Override
            public void run() {
                if (stopSchedule) return;
                long c = expiredCount.get();
                log.info("write count: " + writeCount.get() + ", expired: " + c + "(+" + (c - temp) + ")");
                temp = c;
                int time = random.nextInt(10, 180 * 1000);
                CS.putAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        // Incremented on every function run, whatever value the cache passes in.
                        writeCount.incrementAndGet();
                        return "expired(ms): " + time;
                    }
                });
                // At one entry per three seconds the write limit is far off: five minutes is about
                // 100 ticks and roughly 10100 writes. In practice the 300000 ms check is what
                // stops it.
                if (writeCount.get() > 30000000L || System.currentTimeMillis() - start > (1000 * 60 * 5))
                    stopSchedule = true;
            }
        }, 0, 3, TimeUnit.SECONDS);



        TimeUnit.SECONDS.sleep(30 * 1000);
    }


}
