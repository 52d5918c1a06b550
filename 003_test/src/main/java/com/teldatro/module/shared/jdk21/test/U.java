/*
 * Prints the byte count 18904438298 as formatted by Util.ByteSizeUnit.formatScale from unit B with
 * a scale argument of 2.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

public class U {


    public static void main(String[] args) {
        long f = 18904438298L;
        String s = Util.ByteSizeUnit.formatScale(f, Util.ByteSizeUnit.B, 2);
        System.out.println(s);
    }

}
