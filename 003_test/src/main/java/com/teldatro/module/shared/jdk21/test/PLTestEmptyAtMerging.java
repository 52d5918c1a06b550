/*
 * Opens a lemon engine on a fixed local directory, registers it with the shared manager under
 * "pl", prints its structure to standard output, then runs one search pass that only counts
 * callbacks and logs that count with the elapsed time before closing the engine.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLTestEmptyAtMerging {


    private static final Logger log = LoggerFactory.getLogger(PLTestEmptyAtMerging.class);

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-lemon-test-empty-at-merging";
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(1000);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);

        LemonEngine lemonEngine = new DefaultLemonEngine(filePath,conf);
        LemonEngine.mgr().add("pl",lemonEngine);

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        lemonEngine.pretty(outputStreamWriter);
        // OutputStreamWriter buffers its output, so this flush pushes the pretty output to
        // System.out before the following println.
        outputStreamWriter.flush();
        System.out.println("\r\n");


        for (int i = 0; i < 1; i++) {
            long start = System.currentTimeMillis();

            AtomicInteger c = new AtomicInteger(0);
            // A lambda can capture only effectively final locals, so the count lives in an
            // AtomicInteger that each callback increments.
            lemonEngine.search((a, b) -> {
                c.incrementAndGet();
            });
            log.info("search(): " + c.get() + ", cost: " + Util.costTime(start));

            start = System.currentTimeMillis();
        }
        lemonEngine.close();

    }

}
