/*
 * Reopens an existing queue directory and subscribes consumer "abc-test-3" to topic
 * "perfTest_es_fsync". Each record is collected into a map keyed by the cronTaskId field of its
 * JSON data. The map size and the pub/sub object's hash code are printed every 5 seconds from the
 * start.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMQ_ReadFile {

    private static final Logger log = LoggerFactory.getLogger(VMQ_ReadFile.class);

    public static void main(String[] args) throws Exception {
        String target = "D:\\aaaaaaaaaaaaaaaaaaaaaaa\\蓝绿缺一个事件的es\\tmp-es-queue";

        VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.pubSubOnlyTest(target
                , (int)TimeUnit.HOURS.toMillis(60)
                ,0
                ,0
        );



        String topic = "perfTest_es_fsync";

        String consumer = "abc-test-3";

        Map<Integer, VFileBasedPubSub.Record> data = new ConcurrentHashMap<>();

        vFileBasedPubSub.configureTopic("perfTest_es_fsync", VFileBasedPubSub.TopicConf.from(3));
        vFileBasedPubSub.subscribe("perfTest_es_fsync", consumer, new VFileBasedPubSub.RecordListener() {
            public void onRecord(VFileBasedPubSub.Record record) {
                log.info("(tpo) "+record.topic()+" : "+record.partition()+" : "+record.offset()+" > "+record.data());

                // The raw Map makes the cronTaskId value need a cast to Integer; a record whose
                // data lacks that field gives a null key, which ConcurrentHashMap.put rejects with
                // a NullPointerException.
                Map map = JSONAccessor.impl().read(record.data());

                Integer cronTaskId = (Integer) map.get("cronTaskId");
                // Records with the same cronTaskId replace each other, so the printed size counts
                // distinct ids, not records.
                data.put(cronTaskId, record);
            }
        });




        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                System.out.println(data.size());
                System.out.println(vFileBasedPubSub.hashCode());
            }
        },0,5,TimeUnit.SECONDS);

        System.out.println(data.size());



        TimeUnit.SECONDS.sleep(100000000);



        System.out.println("end");

        vFileBasedPubSub.close();

    }

}
