/*
 * Stress-tests expiry in CacheService.MapCacheService and measures how late entries are removed. A
 * pool with one thread per processor queues ten million putIfAbsentAndGet writes with random
 * lifetimes. At the same time, three groups of per-processor schedulers repeat putIfAbsentAndGet,
 * updateAndGet and atomicUpdate on new keys every 30 ms. The removal callback counts each removed
 * entry, and it logs and keeps in longDelay those removed more than 1 s after their lifetime
 * ended. A monitor logs the write and expiry counts every 3 s.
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

public class E {
    private static final Logger log = LoggerFactory.getLogger(E.class);
    /**
     * Holds late entries by key, kept to about 10000 by the size check in the callback.
     */
    private static Map<Comparable, CacheService.MapCacheService.Entry> longDelay = new ConcurrentHashMap<>();
    /**
     * Checked at the top of every scheduled pass; once it is true, passes return without writing.
     */
    static volatile boolean stopSchedule = false;
    public static void main(String[] args) throws InterruptedException {
        AtomicLong expiredCount = new AtomicLong();
        AtomicLong writeCount = new AtomicLong();

        CacheService.MapCacheService CS = new CacheService.MapCacheService(true, new CacheService.MapCacheService.RemovedCallBack() {
            @Override
            public void call(CacheService.MapCacheService.Entry entry, long startTime, long scanTime, long expiredTime) {
                Comparable key = entry.getKey();
                LocalDateTime triggerTime = Util.dateTime(startTime + expiredTime);
                LocalDateTime now = LocalDateTime.now();
                // The entry's actual age; startTime is treated as epoch millis, both here and in
                // Util.dateTime above.
                long realDelay = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()-startTime;
                // Logged when removal came more than 1000 ms after the lifetime ended. With
                // expiredTime 5000, a realDelay of 6500 gives 1500 and is logged, while 5800 gives
                // 800 and is not.
                if(realDelay - expiredTime > 1000){
                    if(longDelay.size()<10000){
                        longDelay.put(key, entry);
                    }
                    log.info(key+",delay(ms):"+expiredTime+"/("+realDelay+"+"+(realDelay-expiredTime)+"), start: "+Util.formatTime(Util.dateTime(startTime), "HH:mm:ss.SSS")+", trigger: " + Util.formatTime(triggerTime, "HH:mm:ss.SSS")+", now: "+Util.formatTime(now,"HH:mm:ss.SSS"));
                }
                // Counts every removal, late or not.
                expiredCount.incrementAndGet();
            }
        });

        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        Random random = new Random();
        for(int i = 0;i<10000000;i++){
            int j = i;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Lifetimes run from 10 ms up to, but not including, 180000 ms (3 minutes).
                    int time =  random.nextInt(10, 180000);
                    ((CacheService) CS).putIfAbsentAndGet("i-"+j, new ServiceProvider<String>() {
                        @Override
                        public String get() {
                            // Counted inside the supplier, so writeCount grows only when the cache
                            // invokes the supplier.
                            writeCount.incrementAndGet();
                            return "expired(ms): "+time;
                        }
                    } , time, TimeUnit.MILLISECONDS);
                }
            });
        }


        for(int i = 0;i<Runtime.getRuntime().availableProcessors();i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if(stopSchedule){
                        return;
                    }
                    for (int k = 0; k < 100; k++) {
                        // Longer lifetimes here, from 10 ms up to 900000 ms (15 minutes).
                        int time = random.nextInt(10, 900000);
                        ((CacheService) CS).putIfAbsentAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new ServiceProvider<String>() {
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


        for(int i = 0;i<Runtime.getRuntime().availableProcessors();i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if(stopSchedule){
                        return;
                    }
                    for (int k = 0; k < 100; k++) {
                        int time = random.nextInt(10, 900000);
                        String key = "i-" + Util.uniqueFirstPart() + "-" + time;
                        ((CacheService) CS).updateAndGet(key, new Function<String, String>() {
                            @Override
                            public String apply(String s) {
                                // An empty previous value is taken to mean a new key, so only that
                                // case adds to writeCount.
                                if (Util.isEmpty(s)) {
                                    writeCount.incrementAndGet();
                                }
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }



        for(int i = 0;i<Runtime.getRuntime().availableProcessors();i++) {
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if(stopSchedule){
                        return;
                    }
                    for (int k = 0; k < 100; k++) {
                        int time = random.nextInt(10, 900000);
                        String key = "i-" + Util.uniqueFirstPart() + "-" + time;
                        ((CacheService) CS).atomicUpdate(key, new Function<String, String>() {
                            @Override
                            public String apply(String s) {
                                // atomicUpdate writes are not added to writeCount, but their
                                // removals still add to expiredCount.
                                return "expired(ms): " + time;
                            }
                        }, time, TimeUnit.MILLISECONDS);
                    }
                }
            }, 0, 30, TimeUnit.MILLISECONDS);
        }



        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            // Holds the expired count from the previous run, so c - temp is the number of removals
            // in the last interval; counts of 12000 and then 15500 log (+3500).
            long temp;
            @Override
            public void run() {
                long c = expiredCount.get();
                log.info("write count: "+writeCount.get()+", expired: "+c+"(+"+(c-temp)+")");
                temp = c;
                // Also adds one short-lived entry on each run, living 10 to 999 ms, so a new short
                // expiry is queued every 3 s.
                int time=  random.nextInt(10, 1000);
                ((CacheService) CS).putIfAbsentAndGet("i-" + Util.uniqueFirstPart() + "-" + time, new ServiceProvider<String>() {
                    @Override
                    public String get() {
                        writeCount.incrementAndGet();
                        return "expired(ms): "+time;
                    }
                }, time, TimeUnit.MILLISECONDS);
            }
        }, 0,3, TimeUnit.SECONDS);




        // Main only sleeps so the pools keep running.
        TimeUnit.SECONDS.sleep(30000);
    }

}
