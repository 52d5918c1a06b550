/*
 * Runs Verify.verifyOnlyIndex and then Verify.verifyFull against the same store directory, and
 * prints an end marker only once both return without throwing.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.vfile.Verify;

public class V {


    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\psc-lemon";

        Verify.verifyOnlyIndex(filePath);
        Verify.verifyFull(filePath);

        System.out.println("========================================== end =======================================");
    }

}
