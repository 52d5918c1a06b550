/*
 * Schedules a Runnable through Util.triggerDailyAt for 13:58 that logs the current formatted time,
 * then keeps the main thread asleep for 30000000 seconds, about 347 days, so the process stays up
 * for the trigger.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S {

    private static final Logger log = LoggerFactory.getLogger(S.class);

    public static void main(String[] args) throws InterruptedException {
        Util.triggerDailyAt(LocalTime.of(13, 58), new Runnable() {
            @Override
            public void run() {
                log.info("to do task: " + Util.formatTime(LocalDateTime.now()));
            }
        });
        TimeUnit.SECONDS.sleep(30000000);
    }
}
