/*
 * Registers 100 shutdown tasks named "name:0" to "name:99", each logging its thread name. It then
 * installs the JVM shutdown hook and afterwards registers one more task named "error:". The last
 * registration shows how the manager treats a task added after the hook is installed.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.ShutdownManager;
import com.teldatro.kernel.shared.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I {

	private static final Logger log = LoggerFactory.getLogger(I.class);

	public static void main(String[] args) {

		for(int i = 0 ; i < 100; i ++){
			ShutdownManager.getOrCreate().register("name:"+i, new Util.CatchRunnable() {
				@Override
				public void run() throws Exception {

					log.info("thread name: " + Thread.currentThread().getName());

				}
			});
		}

		// The hook is installed between the first 100 registrations and the last one, and the test
		// depends on that order.
		ShutdownManager.getOrCreate().register2JVMHook();

		// Registered only after register2JVMHook.
		ShutdownManager.getOrCreate().register("error:", new Util.CatchRunnable() {
			@Override
			public void run() throws Exception {

				log.info("thread name: " + Thread.currentThread().getName());

			}
		});


	}




}
