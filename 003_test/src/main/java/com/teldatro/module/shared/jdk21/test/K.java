/*
 * Creates an executor through Util.defaultExecutorService and prints it to show its configuration.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

import java.util.concurrent.ExecutorService;

public class K {

	public static void main(String[] args) {

		// Passes the name "moveCompleted2Del" and the two integer arguments 1 and 1.
		ExecutorService executorService = Util.defaultExecutorService("moveCompleted2Del", 1 , 1);

		System.out.println(executorService);

	}




}
