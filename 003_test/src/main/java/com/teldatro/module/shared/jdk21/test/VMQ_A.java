/*
 * Drives a file-backed pub/sub queue. Topic "test" is configured with TopicConf.from(3) and
 * subscribed by "consumer1" with a logging listener, and three threads offer records to it. A task
 * that runs every 5 seconds prints statistics and refills a shared semaphore that throttles the
 * producers. The main thread sleeps for 100000000 seconds before close.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.LemonEngine;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;
import com.teldatro.kernel.shared.vmq.VMQ;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMQ_A {

    private static final Logger log = LoggerFactory.getLogger(VMQ_A.class);

    public static void main(String[] args) throws Exception {
        String target = "D:\\iohub\\vmq-0001-v2-000000007";

        VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.pubSubOnlyTest(target
                , (int)TimeUnit.SECONDS.toMillis(60)
                ,0
                ,TimeUnit.MINUTES.toMillis(5)
        );


        String topic = "test";

        String consumer = "consumer1";
        vFileBasedPubSub.configureTopic("test", VFileBasedPubSub.TopicConf.from(3));
        vFileBasedPubSub.subscribe("test", consumer, new VFileBasedPubSub.RecordListener() {
            public void onRecord(VFileBasedPubSub.Record record) {
                log.info("(tpo) "+record.topic()+" : "+record.partition()+" : "+record.offset()+" > "+record.data());
            }
        }, 2);

        // The three producer threads share these 100 permits and take one per offer, so about 100
        // offers go through at once and the rest then wait for the scheduled task.
        int permits = 100;
        Semaphore semaphore = new Semaphore(permits);

        Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                VMQ.ConsumerStat consumerStat = vFileBasedPubSub.consumerStat("test", consumer);

                Iterator<String> iterator = LemonEngine.mgr().list().iterator();
                while (iterator.hasNext()) {
                    String n = iterator.next();
                    if (n.endsWith("/data")) {
                        LemonEngine.EngineStat engineStat =LemonEngine.mgr().get(n).stat();
                        System.out.println(Util.formatTime(LocalDateTime.now()) + " >>> \r\n" + JSONAccessor.impl().format(engineStat));
                    }
                }
                System.out.println(Util.formatTime(LocalDateTime.now()) + " >>> \r\n" + consumerStat.pretty());
                // release adds 100 permits rather than resetting to 100, so permits left unused by
                // slow producers pile up; with busy producers this allows roughly 100 further
                // offers every 5 seconds.
                semaphore.release(permits);
            }
        }, 5, 5, TimeUnit.SECONDS);


        AtomicInteger count2Unsubscribe = new AtomicInteger(0);
        for (int i = 0; i < 3; i++) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 900000000; i++) {
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {}
                        vFileBasedPubSub.offer(topic
                                , i + " , current time: " + Util.formatTime(LocalDateTime.now()) +
                                        ", uid: " + UUID.randomUUID().toString() +
                                        ", data: " + "D:\\iohub\\vmq-0001-v2-000000007/meta/0/2be1d670-0, flush data len: 250, kv ops count: 15000, latest time: 2026-02-22 09:20:21, schedule time: 2026-02-22 09:20:25, flush time: 2026-02-22 09:20:26"
                        );

                        // The counter is shared by all three threads, and getAndIncrement returns
                        // the old value. Offers 1 to 11 see 0 to 10, so from the 12th offer
                        // overall every offer is followed by an unsubscribe call with true as its
                        // last argument.
                        if (count2Unsubscribe.getAndIncrement() > 10) {
                            vFileBasedPubSub.unsubscribe("test", consumer, true);
                        }
                    }
                }
            }).start();


        }






        TimeUnit.SECONDS.sleep(100000000);



        System.out.println("end");

        vFileBasedPubSub.close();

    }

}
