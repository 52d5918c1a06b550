/*
 * Drives Processing from many threads and then from one. A pool of 10 threads runs 1000 jobs, and
 * each job starts a Processing under a random UUID, sleeps 100 ms, traces a timestamp with its
 * thread name and counts down a latch. After the latch reaches zero and a 300 s pause, main traces
 * 93 lines into one Processing and dumps it with forEach. It then waits 7 s, traces once more and
 * dumps again.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Processing;
import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A {
    private static final Logger log = LoggerFactory.getLogger(A.class);
    public static void main(String[] args) throws InterruptedException {
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        int c = 1000;
        // Sized to the job count, so await returns only after every job has reached countDown.
        CountDownLatch countDownLatch = new CountDownLatch(c);
        for(int i = 0;i<c;i++){
            String id = UUID.randomUUID().toString();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    log.info("start: "+id);
                    Processing processing = Processing.start(id);
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    String content = Util.formatTime(LocalDateTime.now())+", "+Thread.currentThread().getName();
                    processing.trace(content);
                    log.info("end: "+id+", "+content);
                    countDownLatch.countDown();
                }
            });
        }
        countDownLatch.await();
        log.info("test all completely,");

        // The two dumps 7 s apart show what forEach yields before and after the extra trace.
        TimeUnit.SECONDS.sleep(300L);
        Processing processing = Processing.start("abc");
        for(int i = 0;i<93;i++){
            processing.trace(" c: "+i);
        }
        processing.forEach(log::info);
        System.out.println("end");
        TimeUnit.SECONDS.sleep(7);
        processing.trace("err???");
        processing.forEach(log::info);

    }
}
