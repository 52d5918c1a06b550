/*
 * Stores "a" -> "b" in the shared InfoCollector, prints the value read back, then sleeps so the
 * process stays up.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.module.shared.spring.InfoCollector;

import java.util.concurrent.TimeUnit;

public class G {

	public static void main(String[] args) throws InterruptedException {

		InfoCollector infoCollector = InfoCollector.getOrCreate();
		infoCollector.put("a", "b");

		System.out.println("value > " + infoCollector.get("a"));

		TimeUnit.SECONDS.sleep(100000);
	}




}
