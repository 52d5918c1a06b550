/*
 * Puts a million-task load on a TimingWheel built from a name, the three-thread pool and a path
 * string. One thread adds DTask entries due 1 ms apart. Schedulers running every 3 s log the
 * wheel's stat and the ids that seek, called with the argument 300, passes to its consumer. Each
 * DTask logs its due time and actual time when it runs.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;
import com.teldatro.kernel.shared.delay.TimingWheelTimer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D3 {

    private static final Logger log = LoggerFactory.getLogger(D3.class);
    public static void main(String[] args) throws InterruptedException {
        ExecutorService executorService = Executors.newFixedThreadPool(3, Util.newThreadFactory("execute-task"));
        TimingWheelTimer timingWheelTimer = new TimingWheel("D", executorService,"D:\\timingwheel");

        // All due times derive from this one instant: task i is due at now + (1 + i) ms for i from
        // 0 to 999999, so the last is due 1,000,000 ms (about 16.7 minutes) later.
        final LocalDateTime now = LocalDateTime.now();
        Executors.newFixedThreadPool(1).execute(new Runnable() {
            @Override
            public void run() {
                // A single producer thread, so tasks are added in due-time order.
                for(int i = 0;i<1000000;i++) {
                    DelayTask delayTask = new DTask("i-" + i, now.plus(1 + i, ChronoUnit.MILLIS));
                    timingWheelTimer.delay(delayTask);
                }
            }
        });


        // Logs the stat every 3 s. The last scheduler below does the same, so each interval
        // produces two stat lines.
        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                TimingWheelTimer.TimingWheelStat stat = timingWheelTimer.stat();
                log.info(JSONAccessor.impl().format(stat));

            }
        }, 0,3, TimeUnit.SECONDS);

        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Rebuilt on each run, so every log line lists only the ids gathered by that seek
                // call.
                List<Comparable> list = new ArrayList<>();
                timingWheelTimer.seek(new Consumer<DelayTask>() {
                    @Override
                    public void accept(DelayTask delayTask) {
                        Comparable taskId = delayTask.taskId();
                        list.add(taskId);
                    }
                }, 300);
                log.info(JSONAccessor.impl().format(list));

            }
        }, 0,3, TimeUnit.SECONDS);


        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                TimingWheelTimer.TimingWheelStat stat = timingWheelTimer.stat();
                log.info(JSONAccessor.impl().format(stat));
            }
        }, 0,3, TimeUnit.SECONDS);

        // Main just sleeps 30000 s while the pools run; none is shut down.
        TimeUnit.SECONDS.sleep(30000);
    }

    /**
     * Carries its name as the task id and a LocalDateTime due time; task() returns a Runnable that
     * logs both.
     */
    static class DTask implements DelayTask{
        final String name;
        final LocalDateTime triggerTime;
        public DTask(String name, LocalDateTime triggerTime) {
            this.name = name;
            this.triggerTime = triggerTime;
        }

        @Override
        public long triggerTimeMs() {
            // Epoch millis use the system zone, the one LocalDateTime.now() came from.
            return this.triggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }

        @Override
        public String taskId() {
            return name;
        }

        @Override
        public Runnable task() {
            return new Runnable() {
                @Override
                public void run() {
                    // Prints both times as HH:mm:ss.SSS, so the gap between them is the firing
                    // delay; due 12:00:00.100 and run at 12:00:00.130 means 30 ms late.
                    log.info(name + ", trigger time: " + Util.formatTime(triggerTime, "HH:mm:ss.SSS")+", now: "+Util.formatTime(LocalDateTime.now(),"HH:mm:ss.SSS"));
                }
            };
        }
    }
}
