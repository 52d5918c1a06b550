/*
 * Load-tests a TimingWheel built with the name D and the arguments 1000 and 20. One thread queues
 * a million DTask entries due 1 ms apart. Meanwhile two schedulers, every 3 s, log the wheel's
 * stat as JSON and the ids of the tasks that seek passes to a consumer when called with the
 * argument 300. Each DTask logs its due time next to its actual run time, so the log shows how
 * late tasks fire.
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

public class D {

    private static final Logger log = LoggerFactory.getLogger(D.class);
    public static void main(String[] args) throws InterruptedException {
        ExecutorService executorService = Executors.newFixedThreadPool(3, Util.newThreadFactory("execute-task"));
        TimingWheelTimer timingWheelTimer = new TimingWheel("D", 1000, 20, executorService);

        // One base time for all tasks: task i is due at now + (1 + i) ms, so i-0 is due after 1 ms
        // and i-999999 after 1,000,000 ms, about 16.7 minutes.
        final LocalDateTime now = LocalDateTime.now();
        Executors.newFixedThreadPool(1).execute(new Runnable() {
            @Override
            public void run() {
                for(int i = 0;i<1000000;i++) {
                    DelayTask delayTask = new DTask("i-" + i, now.plus(1 + i, ChronoUnit.MILLIS));
                    timingWheelTimer.delay(delayTask);
                }
            }
        });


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
                // A fresh list on each run, so each log line holds only the ids gathered in that
                // run.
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

        // Main only sleeps here; the pools keep running and none is shut down.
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
            // Converts with the system zone, the same zone LocalDateTime.now() used, so the epoch
            // millis match the intended wall-clock time.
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
                    // Logging the due and actual times as HH:mm:ss.SSS makes lateness visible; due
                    // 10:00:00.005 and run at 10:00:00.020 means 15 ms late.
                    log.info(name + ", trigger time: " + Util.formatTime(triggerTime, "HH:mm:ss.SSS")+", now: "+Util.formatTime(LocalDateTime.now(),"HH:mm:ss.SSS"));
                }
            };
        }
    }
}
