/*
 * Builds the strings =0 through =55, prints the whole list, then logs each list that
 * Util.partition(k, 3) returns, one log line per list.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B {
    private static final Logger log = LoggerFactory.getLogger(B.class);
    public static void main(String[] args) {
        List<String> k = new ArrayList<>();
        for(int i = 0;i<56;i++){
            k.add("="+i);
        }
        System.out.println(""+k);
        for(List<String> list:Util.partition(k, 3)){
            log.info(""+list);
        }

    }
}
