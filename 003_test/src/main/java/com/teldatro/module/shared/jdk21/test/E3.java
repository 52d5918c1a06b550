/*
 * Probes CacheServiceV2 under contention on one key. Twenty thousand tasks on one fixed pool all
 * target i-100. The first 10000 call putIfAbsentAndGet and log the value they got back; the next
 * 10000 call putAndGet and log PutResult's created and updated flags and value. A three-second
 * task logs the counts and adds entries under fresh keys until stopSchedule is raised after 30
 * million writes or five minutes.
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

public class E3 {
    private static final Logger log = LoggerFactory.getLogger(E3.class);

    private static Map<Comparable, Object> longDelay = new ConcurrentHashMap<>();
    static volatile boolean stopSchedule = false;


    public static void main(String[] args) throws InterruptedException {
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();


        long start = System.currentTimeMillis();

        CacheServiceV2<String> CS = CacheServiceV2.impl();


        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


        Random random = new Random();
        for (int i = 0; i < 10000; i++) {
            int j = i;


            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    int time = random.nextInt(10, 180 * 1000 * 1);
                    // Each task uses the same key "i-" + 100, so writeCount after this batch shows
                    // how many suppliers ran for it. Since each value embeds its own random time,
                    // the logged values show whose string a task received.
                    String v = CS.putIfAbsentAndGet("i-" + 100, new ServiceProvider<String>() {
                        @Override
                        public String get() {
                            writeCount.incrementAndGet();
                            return "expired(ms): " + time;
                        }
                    });
                    log.info("run: " + j + ", got value: " + v);
                }
            });
        }

        // This batch shares the pool with the first, so its tasks can start while first-batch
        // tasks are still running, and the two kinds of call interleave on the key.
        for (int i = 0; i < 10000; i++) {
            int j = i;


            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    int time = random.nextInt(10, 180 * 1000 * 1);
                    // The function ignores the current value s and counts every run in writeCount.
                    CacheServiceV2.PutResult<String> result = CS.putAndGet("i-" + 100, new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                            writeCount.incrementAndGet();
                            return "expired(ms): " + time;
                        }
                    });
                    // created and updated come from PutResult and show, per call, how the cache
                    // reports the write to the shared key.
                    log.info("2 run: " + j + ", created: " + result.created() + ", updated: " + result.updated() + ", value: " + result.value());
                }
            });
        }


        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            // Previous expiry total for the logged delta; nothing here increments expiredCount, so
            // it reads 0.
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
                        writeCount.incrementAndGet();
                        return "expired(ms): " + time;
                    }
                });
                // The cutoff is 30,000,000 writes or 300000 ms; after it, this task returns at its
                // first line.
                if (writeCount.get() > 30000000L || System.currentTimeMillis() - start > (1000 * 60 * 5))
                    stopSchedule = true;
            }
        }, 0, 3, TimeUnit.SECONDS);



        TimeUnit.SECONDS.sleep(30 * 1000);
    }


}
