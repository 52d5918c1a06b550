/*
 * Checks which thread a shared scheduled executor uses across separate schedule calls. A task
 * logging its thread name runs after 5 seconds. Main waits 10 seconds so that task has finished,
 * then schedules a second one 10 seconds out. The two log lines can then be compared.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.CachedExecutors;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F {


	private static final Logger log = LoggerFactory.getLogger(F.class);

	public static void main(String[] args) throws InterruptedException {

		CachedExecutors cachedExecutors = CachedExecutors.impl("test");


		cachedExecutors.scheduledExecutorService().schedule(new Runnable() {
			@Override
			public void run() {
				log.info("1 -> " + Thread.currentThread().getName());
			}
		},5, TimeUnit.SECONDS);

		// Ten seconds is longer than the first task's 5-second delay, so it has already run before
		// the second is scheduled.
		TimeUnit.SECONDS.sleep(10);


		cachedExecutors.scheduledExecutorService().schedule(new Runnable() {
			@Override
			public void run() {
				log.info("2 -> " + Thread.currentThread().getName());
			}
		},10, TimeUnit.SECONDS);


		// Keeps the JVM running long enough for the second task to fire.
		TimeUnit.SECONDS.sleep(1000*1000);


	}




}
