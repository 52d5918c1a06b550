/*
 * Reads a file line by line through Util.readLine, wraps each line in single quotes in the
 * subscriber's onNext, and prints them joined by commas; lines x and y print as 'x','y'.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.CoreSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class A1 {

    public static void main(String[] args) throws Exception {
        File file = new File("C:\\Users\\sampleuser\\Desktop\\a.txt");
        List<String> list = new ArrayList<>();
        Util.readLine(file, new CoreSubscriber<String>() {
            @Override
            public void onNext(String record) {
                list.add("'"+record+"'");
            }
        });
        System.out.println(String.join(",", list));
        // Keeps main alive for 10000 s after printing.
        TimeUnit.SECONDS.sleep(10000L);
    }
}
