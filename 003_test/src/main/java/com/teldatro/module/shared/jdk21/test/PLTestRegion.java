/*
 * Opens a lemon engine with the merge start delay set to 0, registers it as "pl-region", forces a
 * merge into one and prints its structure. Three threads then each put a single key mapped to
 * "abc" = "START" with no pause, so the three puts arrive at nearly the same time. The main thread
 * sleeps 100000 seconds before closing the engine.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLTestRegion {

    private static final Logger log = LoggerFactory.getLogger(PLTestRegion.class);

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-lemon-test-region";
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(1000);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);
        conf.setDelayStartMergeTimeMs(0);

        DefaultLemonEngine lemonEngine = new DefaultLemonEngine(filePath,conf);
        LemonEngine.mgr().add("pl-region",lemonEngine);

        // Completes before any thread starts, so the printed structure shows the engine after this
        // merge and before the new writes.
        lemonEngine.forceMerge2One();
        log.info("ok , force 2 one ");

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        lemonEngine.pretty(outputStreamWriter);
        outputStreamWriter.flush();
        System.out.println("\r\n");



        for (int i = 0; i < 3; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 1; i++) {
                        // With a loop bound of 1 the index is always 0, so every key ends in "-0"
                        // and the three threads' keys differ only in the Util.uniqueFirstPart()
                        // part.
                        String k = "abc-" + Util.uniqueFirstPart()+"-"+i;
                        lemonEngine.put(k, Map.of(
                                "abc","START"
                        ));
                    }
                }
            }).start();
        }



        TimeUnit.SECONDS.sleep(100000);




        System.out.println("ok , ok,ok , ok,ok , ok,ok , ok,ok , ok,ok , ok,ok , ok");

        lemonEngine.close();


        System.out.println("end");
    }

}
