/*
 * Exercises KeyLockLock contention on the single key "abc:1". Ten threads request it with a
 * 3-second wait, and one more requests it with no wait argument. Each thread that gets the lock
 * prints its name and holds the lock for 10 seconds. That is longer than the 3 seconds the timed
 * callers are given, so the printed output shows which threads got in.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.KeyLockLock;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class KL {



	public static void main(String[] args) throws IOException, InterruptedException {
		KeyLockLock keyLockLock = new KeyLockLock();

		for(int i = 0  ; i < 10 ; i ++) {
			new Thread(Util.catchRunnable(new Util.CatchRunnable() {
				@Override
				public void run() throws Exception {
					// try-with-resources closes the KeyLock when the 10-second sleep ends or
					// throws.
					try(KeyLockLock.KeyLock keyLock = keyLockLock.lock("abc:1",3, TimeUnit.SECONDS)) {
						System.out.println("in " + Thread.currentThread().getName());
						TimeUnit.SECONDS.sleep(10);
					}
				}
			}), "test-rejoin-"+i).start();
		}

		new Thread(Util.catchRunnable(new Util.CatchRunnable() {
			@Override
			public void run() throws Exception {
				// Same key as the timed threads, but locked without a timeout.
				try(KeyLockLock.KeyLock keyLock = keyLockLock.lock("abc:1")) {
					System.out.println("in " + Thread.currentThread().getName());
					TimeUnit.SECONDS.sleep(10);
				}
			}
		}), "test-1").start();

		// Keeps main alive about 1000 seconds so every thread can finish.
		for(int i = 0 ; i < 1000; i ++){
			TimeUnit.SECONDS.sleep(1);
		}
	}




}
