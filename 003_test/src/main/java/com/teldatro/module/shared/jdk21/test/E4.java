/*
 * Checks that counts balance for TtlCacheServiceV2 under heavy key reuse. Up to 70 million tasks
 * each call putAndGet on a key built from a random time, with a 1 or 2 second TTL. The function
 * adds to sameCount whenever it is handed a previous value. A listener counts expiries, and a
 * three-second monitor logs expired + same + current size beside defCount. After 300 million
 * writes or five minutes it sets stopSchedule, and queued tasks then return immediately.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.kv.CacheServiceV2;
import com.teldatro.kernel.shared.kv.TtlCacheServiceV2;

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

public class E4 {
    private static final Logger log = LoggerFactory.getLogger(E4.class);

    private static Map<Comparable, Object> longDelay = new ConcurrentHashMap<>();
    static volatile boolean stopSchedule = false;


    public static void main(String[] args) throws InterruptedException {
        // Number of tasks submitted, and the figure the monitor compares its check sum against.
        int defCount = 70000000;
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();
        // sameCount counts function runs that received a non-null previous value; runCount counts
        // tasks that got past the stop check.
        AtomicLong sameCount = new AtomicLong();
        AtomicLong runCount = new AtomicLong();


        long start = System.currentTimeMillis();

        TtlCacheServiceV2<String> CS = TtlCacheServiceV2.impl();

        CS.subscribeTtl(k -> true, new TtlCacheServiceV2.TtlListener<String>() {
            @Override
            public void onTtl(String key, Object value, long startMilli, long expiredMilli) {
                expiredCount.incrementAndGet();
            }
        });

        Random random = new Random();


        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            long temp;

            @Override
            public void run() {
                long c = expiredCount.get();
                // The check adds expiries, overwrites seen and entries still held, so the three
                // can be compared with defCount.
                log.info(" \r\nwrite count: " + writeCount.get() + ", expired: " + c + "(+" + (c - temp) + "), " +
                        " same: " + sameCount.get() + "/" + runCount.get() + "/" + defCount
                        + " , rest: " + CS.size() + " , check " + (c + sameCount.get() + CS.size()) + "/" + defCount);
                temp = c;

                // The limits are 300,000,000 writes or 300000 ms (five minutes) since start; only
                // the batch tasks test the flag.
                if (writeCount.get() > 300_000_000L || System.currentTimeMillis() - start > (1000 * 60 * 5))
                    stopSchedule = true;
            }
        }, 0, 3, TimeUnit.SECONDS);


        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // The fixed pool's queue is unbounded, so this loop enqueues all tasks up front.
        for (int i = 0; i < defCount; i++) {


            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    runCount.incrementAndGet();
                    // time falls in 10 to 179999, so keys i-10 to i-179999 give at most 179990
                    // distinct keys. Over millions of tasks, most calls meet a key already
                    // present.
                    int time = random.nextInt(10, 180 * 1000 * 1);
                    CacheServiceV2.PutResult<Object> putResult = CS.putAndGet("i-" + time, new Function<>() {
                        @Override
                        public Object apply(Object o) {
                            if (o != null) {
                                sameCount.incrementAndGet();
                            }
                            writeCount.incrementAndGet();
                            return "expired(ms): " + time;
                        }
                    }, random.nextInt(1, 3), TimeUnit.SECONDS);
                    // An exception thrown here ends only this task, since execute gives no caller
                    // to receive it.
                    if (putResult == null || putResult.value() == null) {
                        throw new IllegalStateException();
                    }
                }
            });

        }


        // Blocks the main thread for 3,000,000 seconds, about 34.7 days.
        TimeUnit.SECONDS.sleep(30 * 100000);
    }


}
