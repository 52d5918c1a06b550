/*
 * Stress-tests CacheService.SimpleCacheService by flooding it with timed entries from many threads
 * and measuring how late its expiry callback fires. A fixed pool queues ten million one-off puts
 * keyed by loop index. Three groups of per-processor schedulers add 100 entries every 30 ms
 * through putIfAbsentAndGet, updateAndGet and atomicUpdate. The callback counts each expiry and
 * logs any that arrive over a second late, while a three-second monitor prints the write and
 * expiry totals.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.ServiceProvider;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheService;

import java.time.LocalDateTime;
import java.time.ZoneId;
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

public class E0 {
    private static final Logger log = LoggerFactory.getLogger(E0.class);

    /**
     * Keys and values whose callback came more than a second after the requested expiry. The size
     * check and the put are separate steps, so concurrent callbacks can push it slightly past
     * 10000.
     */
    private static Map<Comparable, Object> longDelay = new ConcurrentHashMap<>();
    /**
     * Tested at the top of each scheduled generator so they can be silenced without cancelling
     * their tasks; volatile so every scheduler thread sees a change.
     */
    static volatile boolean stopSchedule = false;


    public static void main(String[] args) throws InterruptedException {
        // expiredCount counts callback invocations; writeCount counts only the suppliers or
        // functions the cache actually runs, not the calls made.
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();


        CacheService.SimpleCacheService CS = new CacheService.SimpleCacheService(true, new CacheService.TTLCallBack<String, String>() {
            @Override
            public void call(String key, String value, long startTime, long expiredTime) {
                LocalDateTime triggerTime = Util.dateTime(startTime + expiredTime);
                LocalDateTime now = LocalDateTime.now();
                // startTime is subtracted from epoch milliseconds, so it is epoch millis too.
                // Example: start 10:00:00.000 with expiredTime 5000 and a callback at 10:00:06.500
                // gives realDelay 6500 and lateness 1500, which is logged; a callback at
                // 10:00:05.800 (lateness 800) is only counted.
                long realDelay = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - startTime;
                if (realDelay - expiredTime > 1000) {
                    if (longDelay.size() < 10000)
                        longDelay.put(key, value);
                    log.info(key + ",delay(ms):" + expiredTime + "/(" + realDelay + "+" + (realDelay - expiredTime) + ")"
                            + ", start: " + Util.formatTime(Util.dateTime(startTime), "HH:mm:ss.SSS")
                            + ", trigger: " + Util.formatTime(triggerTime, "HH:mm:ss.SSS")
                            + ", now: " + Util.formatTime(now, "HH:mm:ss.SSS"));
                }


                expiredCount.incrementAndGet();
            }
        });
        // newFixedThreadPool has an unbounded queue, so the loop below enqueues all ten million
        // tasks at once and they run as workers free up.
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());



        Random random = new Random();
        for (int i = 0; i < 10000000; i++) {
            int j = i;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // TTL is drawn per task from 10 up to 179999 ms.
                    int time = random.nextInt(10, 180 * 1000);
                    CS.putIfAbsentAndGet("i-" + j, new ServiceProvider<String>() {
                        @Override
                        public String get() {
                            writeCount.incrementAndGet();
                            return "expired(ms): " + time;
                        }
                    }, time, TimeUnit.MILLISECONDS);
                }
            });
        }


        // One single-thread scheduler per processor, each adding 100 entries and then waiting 30
        // ms after the run ends. With 8 processors that is 800 entries per round, with TTLs up to
        // 899999 ms.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 5);
                        CS.putIfAbsentAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new ServiceProvider<String>() {
                            @Override
                            public String get() {
                                writeCount.incrementAndGet();
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }


        // updateAndGet passes the current value in, and writeCount grows only when Util.isEmpty
        // reports it empty, so replacing a value is not counted.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 5);
                        CS.updateAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new Function<String, String>() {
                            @Override
                            public String apply(String s) {
                                if (Util.isEmpty(s))
                                    writeCount.incrementAndGet();
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }


        // This group's function never touches writeCount, so its entries show up in the expiry
        // total but not in the write total.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 5);
                        CS.atomicUpdate("i-" + Util.uniqueFirstPart() + "-" + time, new Function<String, String>() {
                            @Override
                            public String apply(String s) {
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }


        // temp holds the previous expiry total so the logged delta covers one interval: totals 900
        // then 1200 print "(+300)". Each tick also adds one entry with a TTL of 10 to 999 ms.
        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            long temp;

            @Override
            public void run() {
                long c = expiredCount.get();
                log.info("write count: " + writeCount.get() + ", expired: " + c + "(+" + (c - temp) + ")");
                temp = c;
                int time = random.nextInt(10, 1000);
                CS.putIfAbsentAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new ServiceProvider<String>() {
                    @Override
                    public String get() {
                        writeCount.incrementAndGet();
                        return "expired(ms): " + time;
                    }
                }, time, TimeUnit.MILLISECONDS);
            }
        }, 0, 3, TimeUnit.SECONDS);



        // Blocks the main thread for 30000 seconds, about 8.3 hours, while the pools do the work.
        TimeUnit.SECONDS.sleep(30 * 1000);
    }


}
