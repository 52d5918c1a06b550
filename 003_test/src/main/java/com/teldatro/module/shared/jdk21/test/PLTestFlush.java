/*
 * Opens a lemon engine with the merge start delay set to 0, registers it as "pl-flush", forces it
 * to merge into one and prints its structure, then starts three writer threads that each put three
 * keys one second apart. The main thread then sleeps for 100000 seconds, about 27.8 hours, so
 * close runs only after that wait.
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

public class PLTestFlush {

    private static final Logger log = LoggerFactory.getLogger(PLTestFlush.class);

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-lemon-test-flush";
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(1000);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);
        conf.setDelayStartMergeTimeMs(0);

        DefaultLemonEngine lemonEngine = new DefaultLemonEngine(filePath,conf);
        LemonEngine.mgr().add("pl-flush",lemonEngine);

        // Runs before any writer starts, so the printed structure is the state right after the
        // forced merge.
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
                    for (int i = 0; i < 3; i++) {
                        // Keys are "abc-", then Util.uniqueFirstPart(), then the loop index, so
                        // one thread writes suffixes -0, -1 and -2, and the three threads together
                        // make nine puts.
                        String k = "abc-" + Util.uniqueFirstPart()+"-"+i;
                        lemonEngine.put(k, Map.of(
                                "abc","START"
                        ));
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt ends that writer thread by rethrowing as an unchecked
                            // exception.
                            throw new RuntimeException(e);
                        }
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
