/*
 * Stress-tests a TimingWheel built with a wheel size of 3 and the arguments 1000 and 200, adding
 * tasks from one scheduled thread per processor. On every pass, each thread adds six tasks due 0
 * to 5 s ahead and increments writeCount. Each task, when run, only increments expiredCount. A
 * logger prints both counters every 3 s, so a growing gap shows tasks that are queued but have not
 * yet fired.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;
import com.teldatro.kernel.shared.delay.TimingWheelTimer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D1 {

    private static final Logger log = LoggerFactory.getLogger(D1.class);
   /**
    * Shared by all writer threads and all task runs, hence atomic.
    */
   static AtomicLong expiredCount = new AtomicLong();
   static AtomicLong writeCount = new AtomicLong();
    public static void main(String[] args) throws InterruptedException {
        ExecutorService executorService = Executors.newFixedThreadPool(3, Util.newThreadFactory("execute-task"));
        int wheelSize = 3;
        TimingWheelTimer timingWheelTimer = new TimingWheel("D1", 1000, wheelSize,200, executorService);

        int processorCount = Runtime.getRuntime().availableProcessors();
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(processorCount);
        for(int n = 0;n<processorCount;n++){
            scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    final LocalDateTime now = LocalDateTime.now();
                    // k runs from 0 to wheelSize*2 - 1, that is 0..5, giving due times from now+0
                    // s to now+5 s; the k = 0 task is already due when it is added.
                    for(int k = 0;k<wheelSize*2;k++){
                        LocalDateTime plus = now.plus(k, ChronoUnit.SECONDS);
                        DelayTask delayTask = new DTask("2S-" + k, plus);
                        timingWheelTimer.delay(delayTask);
                        writeCount.incrementAndGet();
                    }

                }
            }, 0, 10, TimeUnit.MILLISECONDS);
        }



        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                log.info("write count: "+writeCount.get()+", expired: "+expiredCount.get());
            }
        }, 0,3, TimeUnit.SECONDS);

        TimeUnit.SECONDS.sleep(30000);
    }

    static class DTask implements DelayTask{
        final String name;
        final LocalDateTime triggerTime;
        public DTask(String name, LocalDateTime triggerTime) {
            this.name = name;
            this.triggerTime = triggerTime;
        }

        @Override
        public long triggerTimeMs() {
            // The system zone matches the one LocalDateTime.now() used above.
            return this.triggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }

        @Override
        public Long taskId() {
            return null;
        }

        @Override
        public Runnable task() {
            return new Runnable() {
                @Override
                public void run() {
                    expiredCount.incrementAndGet();
                }
            };

        }
    }
}
