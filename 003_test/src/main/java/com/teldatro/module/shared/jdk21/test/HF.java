/*
 * Runs 10 rounds of 100 handoff calls keyed "abc:0" to "abc:99", spaced 10 ms apart. Each call
 * prints its thread name, thread hash and current time. The same key set is reused every round, so
 * the output shows which thread served each repeated key.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

public class HF {

	public static void main(String[] args) throws Exception {


		for(int j = 0 ; j < 10 ; j ++) {
		for (int i = 0; i < 100; i++) {
			// With the 10 ms gap, each round takes at least one second.
			TimeUnit.MILLISECONDS.sleep(10);
			Util.handoff().execute("abc:" + i, new Util.Handoff.HandOffCall<Void>() {
				@Override
				public Void handOff(Util.Handoff.FutureGetter futureGetter) {
					System.out.println(Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode()  + " > " + Util.formatTime(LocalDateTime.now()));
					return null;
				}
			});
		}
	}

		System.out.println("end");

	}




}
