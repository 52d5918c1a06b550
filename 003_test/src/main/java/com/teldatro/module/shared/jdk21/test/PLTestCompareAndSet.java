/*
 * Puts a row under key "abc" into a DefaultLemonEngine registered as "pl", runs compareAndSet on
 * that key, and prints the k1 value read from the returned result. The callback always answers
 * update with data holding k1 set to the formatted current time, and chains thenGet(true) before
 * the result's get() is read. The engine is closed at the end.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLTestCompareAndSet {
    private static final Logger log = LoggerFactory.getLogger(PLTestCompareAndSet.class);
    public static void main(String[] args) throws Exception{
        String filePath = "D:\\iohub\\test\\psc-lemon-test-compare-and-set";
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(1000);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);

        LemonEngine lemonEngine = new DefaultLemonEngine(filePath, conf);
        LemonEngine.mgr().add("pl", lemonEngine);

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        lemonEngine.pretty(outputStreamWriter);
        outputStreamWriter.flush();
        System.out.println("\r\n");

        lemonEngine.put("abc", Map.of("abc" , "START"));
        LemonEngine.CompareAndSetResult compareAndSetResult = lemonEngine.compareAndSet("abc", new LemonEngine.CompareAndSet() {
            @Override
            public LemonEngine.Setter test(LemonEngine.GetResult getResult, LemonEngine.Operator operator) {
                // The getResult passed in is never inspected, so the update is made whatever the
                // stored row holds.
                return operator.update().data(Map.of("k1" , Util.formatTime(LocalDateTime.now()))).thenGet(true);
            }
        });
        LemonEngine.GetResult getResult = compareAndSetResult.get();
        // Reads the k1 field of the result's row as a String.
        System.out.println("k1 > " + getResult.get("k1" , String.class));
        lemonEngine.close();
        System.out.println("end");
    }
}
