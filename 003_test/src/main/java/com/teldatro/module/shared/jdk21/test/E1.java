/*
 * Stress-tests TtlCacheServiceV2 under concurrent writes and measures how late its TTL listeners
 * fire. A catch-all listener, attached while the cache is built, counts each expiry and logs those
 * more than a second late. A second listener logs only keys starting with i-1000. A fixed pool
 * queues one million indexed puts, and three per-processor scheduler groups add 100 entries every
 * 30 ms. A three-second monitor logs the totals and raises stopSchedule after 30 million writes or
 * five minutes, which silences those groups.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.ServiceProvider;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.TtlCacheServiceV2;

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

public class E1 {
    private static final Logger log = LoggerFactory.getLogger(E1.class);

    /**
     * Keys and values whose listener call came more than a second late. The separate size check
     * and put let concurrent calls push it slightly past 10000.
     */
    private static final Map<Comparable, Object> longDelay = new ConcurrentHashMap<>();
    /**
     * Read by each scheduled generator and set by the monitor on another thread, hence volatile.
     */
    static volatile boolean stopSchedule = false;


    public static void main(String[] args) throws InterruptedException {
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();


        // Reference point for the five-minute cutoff the monitor checks.
        long start = System.currentTimeMillis();

        // The cache used throughout is whatever subscribeTtl returns on the fresh impl(). Its
        // predicate k -> true lets this listener see every key.
        TtlCacheServiceV2<String> CS = TtlCacheServiceV2.impl().subscribeTtl(k -> true, new TtlCacheServiceV2.TtlListener<String>() {
            @Override
            public void onTtl(String key, Object value, long startMilli, long expiredMilli) {
                LocalDateTime triggerTime = Util.dateTime(startMilli + expiredMilli);
                LocalDateTime now = LocalDateTime.now();
                // Example: startMilli at 12:00:00.000 with expiredMilli 2000 and the call at
                // 12:00:03.200 gives realDelay 3200 and lateness 1200, over the 1000 limit, so it
                // is logged.
                long realDelay = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - startMilli;
                if (realDelay - expiredMilli > 1000) {
                    if (longDelay.size() < 10000)
                        longDelay.put(key, value);
                    log.info(key + ",delay(ms):" + expiredMilli + "/(" + realDelay + "+" + (realDelay - expiredMilli) + ")"
                            + ", start: " + Util.formatTime(Util.dateTime(startMilli), "HH:mm:ss.SSS")
                            + ", trigger: " + Util.formatTime(triggerTime, "HH:mm:ss.SSS")
                            + ", now: " + Util.formatTime(now, "HH:mm:ss.SSS"));
                }


                expiredCount.incrementAndGet();
            }
        });

        // Among the batch keys this matches i-1000, i-10000 to i-10009 and i-100000 to i-100099,
        // 111 in all. Generated keys match too when their Util.uniqueFirstPart() part starts with
        // 1000.
        CS.subscribeTtl(s -> s.startsWith("i-1000"), new TtlCacheServiceV2.TtlListener<String>() {
            @Override
            public void onTtl(String key, Object value, long startMilli, long expiredMilli) {
                log.info("match, key: " + key + " value: " + value);
            }
        });


        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


        Random random = new Random();
        // 10000000 / 10 gives one million tasks, keys i-0 to i-999999.
        for (int i = 0; i < 10000000 / 10; i++) {
            int j = i;



            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The trailing * 1 leaves the bound at 180000, so TTLs run from 10 to 179999
                    // ms.
                    int time = random.nextInt(10, 180 * 1000 * 1);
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


        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 1);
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


        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 1);
                        // The function receives the current value, and writeCount grows only when
                        // Util.isEmpty reports it empty.
                        CS.putAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new Function<String, String>() {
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


        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (stopSchedule) return;
                    for (int i = 0; i < 100; i++) {
                        int time = random.nextInt(10, 180 * 1000 * 1);
                        // This group never increments writeCount, so its writes appear only
                        // through later expiries.
                        CS.putAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new Function<String, String>() {
                            @Override
                            public String apply(String s) {
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }


        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            // Previous expiry total; the logged (+n) is the growth over one three-second interval.
            long temp;

            @Override
            public void run() {
                long c = expiredCount.get();
                log.info("write count: " + writeCount.get() + ", expired: " + c + "(+" + (c - temp) + ")");
                temp = c;
                int time = random.nextInt(10, 180 * 1000);
                CS.putIfAbsentAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new ServiceProvider<String>() {
                    @Override
                    public String get() {
                        writeCount.incrementAndGet();
                        return "expired(ms): " + time;
                    }
                }, time, TimeUnit.MILLISECONDS);
                // The cutoff is 30,000,000 writes or 300000 ms (five minutes) since start. Only
                // the generators test the flag, so this monitor keeps logging and adding one entry
                // every 3 s afterwards.
                if (writeCount.get() > 30000000L || System.currentTimeMillis() - start > (1000 * 60 * 5))
                    stopSchedule = true;
            }
        }, 0, 3, TimeUnit.SECONDS);



        // Blocks the main thread for 30000 seconds, about 8.3 hours.
        TimeUnit.SECONDS.sleep(30 * 1000);
    }


}
