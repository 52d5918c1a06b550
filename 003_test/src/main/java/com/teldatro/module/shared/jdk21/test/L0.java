/*
 * Opens a DefaultLemonEngine on a local data directory and prints its disk value. It then times
 * estimatedCount and count separately so the cost of each can be compared.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;

import java.util.concurrent.TimeUnit;

public class L0 {


	public static void main(String[] args) throws InterruptedException {



		// The five arguments to defaultWALConf are passed as given: 3000000, 0, 30, 70 and 3.
		DefaultLemonEngine recdLemonEngine = new DefaultLemonEngine("D:/iohub/control-state/rpcViaLocalQueueV2/data", DefaultLemonEngine.defaultWALConf(3000000,0,30,70,3));
		String disk = recdLemonEngine.disk();

		System.out.println(disk);

		System.out.println("to count");
		long l = System.currentTimeMillis();
		int estimatedCount = recdLemonEngine.estimatedCount();
		System.out.println("================ estimatedCount: " + estimatedCount + " , costTime: " + Util.costTime(l) + "=================================");

		// Resetting the start time makes the second timing cover only count().
		l = System.currentTimeMillis();
		int count = recdLemonEngine.count();
		System.out.println("================ count: " + count + " , costTime: " + Util.costTime(l) + "=================================");


		// Keeps the process running after the counts are printed.
		TimeUnit.SECONDS.sleep(100000);

	}




}
