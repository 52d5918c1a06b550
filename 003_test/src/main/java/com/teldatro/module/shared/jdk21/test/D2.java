/*
 * Adds one task due very far ahead to a TimingWheel built with the name a and the arguments 1 and
 * 20, then prints the wheel's stat as JSON. The due time is now plus Integer.MAX_VALUE ms (about
 * 24.8 days), taken at the Util.GMT_08 offset and multiplied by 10. Epoch millis times 10 still
 * stay far below Long.MAX_VALUE.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.delay.DelayTask;
import com.teldatro.kernel.shared.delay.TimingWheel;
import com.teldatro.kernel.shared.delay.TimingWheelTimer;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class D2 {


    public static void main(String[] args) {
        TimingWheel timingWheel = new TimingWheel("a", 1, 20);
        final long nextTriggerTimeMs = LocalDateTime.now().plus(Integer.MAX_VALUE, ChronoUnit.MILLIS).toInstant(Util.GMT_08).toEpochMilli()*10;
        timingWheel.delay(new DelayTask() {
            @Override
            public long triggerTimeMs() {
                return nextTriggerTimeMs;
            }

            @Override
            public Comparable taskId() {
                return "test";
            }

            @Override
            public Runnable task() {
                return new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("test");
                    }
                };
            }
        });
        TimingWheelTimer.TimingWheelStat stat = timingWheel.stat();
        System.out.println("end : "+JSONAccessor.impl().format(stat));
    }
}
