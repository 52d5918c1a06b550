/*
 * Stress-tests a key-value store with per-key expiry. Up to 70,000,000 tasks run on a pool sized
 * to the processor count, and each writes a random key with a 1 or 2 second TTL through putAndGet.
 * An expiry listener and the write callback update shared atomic counters. A single-thread
 * scheduler logs those counters every 3 seconds. Once writes pass 300,000,000 or five minutes have
 * elapsed, it sets the volatile flag that makes every later task return at once.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.kv.KVEngine;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E5 {

	private static final Logger log = LoggerFactory.getLogger(E5.class);

	private static Map<Comparable,Object> longDelay = new ConcurrentHashMap<>();


	/**
	 * Written by the scheduler thread and read by every worker; volatile makes workers see the
	 * change without locking.
	 */
	static volatile boolean stopSchedule = false;


	public static void main(String[] args) throws InterruptedException {

		final int minute = 3;
		final int defCount = 7 * 10000 * 1000;
		AtomicLong expiredCount = new AtomicLong();
		AtomicLong writeCount = new AtomicLong();
		AtomicLong sameCount = new AtomicLong();
		AtomicLong runCount = new AtomicLong();


		// The predicate returns false for every key; the listener would log each result it
		// receives as JSON.
		KVEngine.TtlFunc<String> TTL =  KVEngine.ttl();
		TTL.subscribeTtl(new Predicate<String>() {
			@Override
			public boolean test(String s) {
				return false;
			}
		}, new KVEngine.TtlListener<String>() {
			@Override
			public void onTtl(KVEngine.GetResult<String, ?> getResult, long startMillis, long expiredMillis) {
				log.info(JSONAccessor.impl().format(getResult));
			}
		});
		final long start = System.currentTimeMillis();

		KVEngine.TtlFunc<String> CS = KVEngine.ttl();
		// The predicate returns true for every key, and each onTtl call it lets through adds one
		// to expiredCount.
		CS.subscribeTtl(k -> {
			return true;
		}, new KVEngine.TtlListener<String>() {
			@Override
			public void onTtl(KVEngine.GetResult<String, ?> getResult, long startMillis, long expiredMillis) {
				expiredCount.incrementAndGet();
			}
		});

		Random random = new Random();


		Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
			// Holds the expired count from the previous report so the log can show the change. For
			// example, 500 then 800 prints "(+300)".
			long temp;
			@Override
			public void run() {

				long c = expiredCount.get();

				// The "check" figure adds expirations, overwrites of live keys and entries still
				// stored, for comparison with defCount.
				log.info(" \r\nwrite count: "  + writeCount.get() + ", expired: " + c + "(+" +  (c-temp) + "), "
						+ " same: " + sameCount.get() + "/" + runCount.get() + "/" + (defCount)
						+ " , rest: " + CS.size() + " , check " + (c + sameCount.get()+CS.size() )+"/"+defCount);
				temp = c;


				// 3_0000_0000 is 300,000,000 writes, and 1000 * 60 * 5 is 300,000 ms, which is
				// five minutes.
				if(writeCount.get() > 3_0000_0000 ||  System.currentTimeMillis() - start > 1000 * 60 * 5){
					stopSchedule = true;
				}
				// Counts the records delivered for CS and logs the total when the subscription
				// completes.
				CS.get(new KVEngine.GetSubscriber<String>() {
					int count = 0;
					@Override
					public void onNext(KVEngine.GetResult<String, ?> record) {
						count ++;
					}

					@Override
					public void onComplete() {

						log.info("get subscribe completed: " + count);

					}
				});
			}
		},0,3, TimeUnit.SECONDS);


		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		// Every task is queued up front. The stop flag does not cancel queued tasks; they still
		// run but return immediately.
		for(int i = 0 ; i < defCount; i ++) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					if (stopSchedule) return;

					runCount.incrementAndGet();
					// The bounds run from 10 inclusive to 180,000 exclusive. Keys therefore span
					// "i-10" to "i-179999", at most 179,990 distinct keys, so the 70,000,000 tasks
					// must collide.
					int time = random.nextInt(10,1000 * 60 * minute);


					// The upper bound is exclusive, so the TTL is 1 or 2 seconds.
					long ttl = random.nextInt(1,3);

					KVEngine.PutResult<String, Object> putResult = CS.putAndGet("i-" + time, new KVEngine.Upset<String,Object,Object>() {
						@Override
						public Object apply(KVEngine.GetResult<String, Object> getResult) {
							// A key that still exists means a collision with an entry that has not
							// expired yet.
							if( getResult.exists()){
								sameCount.incrementAndGet();
							}
							writeCount.incrementAndGet();
							return "expired(ms): " + time;
						}
					}, KVEngine.TTL.from(ttl, TimeUnit.SECONDS));

					// The exception ends only this task on its pool thread; main and the other
					// tasks keep going.
					if(putResult == null || putResult.value() == null) {
						throw new IllegalStateException();
					}

				}
			});

		}


		// Keeps main alive for 3,000,000 seconds while the pools run.
		TimeUnit.SECONDS.sleep(3000*1000);
	}




}
