/*
 * Submits 10,000 single-item streams, each of which sleeps 1 ms, to a custom thread pool. The
 * pool's small queue pushes extra work onto new threads and then onto its rejection handler. Main
 * prints a separator once every stream has been submitted and sleeps so queued work can finish.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.Stream;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class H {

	/**
	 * Core size is max(min(2 × CPUs, 64), SDK_STREAM_IO) and max size is max(max(2 × CPUs, 200),
	 * SDK_STREAM_IO). With 8 CPUs and the property unset, that gives 16 and 200. The one-slot
	 * queue sends overflow to new threads up to the maximum, and then to Util.awaitThreadActive().
	 * A non-integer property makes parseInt throw when the class initializes.
	 */
	public static final ExecutorService sdkExecutor = new ThreadPoolExecutor(Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64), Integer.parseInt(System.getProperty("SDK_STREAM_IO","0"))),
			Math.max(Math.max(Runtime.getRuntime().availableProcessors() * 2, 200),Integer.parseInt(System.getProperty("SDK_STREAM_IO","0"))),
			10*60 , TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(1),
			Util.newThreadFactory("sdk-stream-processor"),
			Util.awaitThreadActive());

	public static void main(String[] args) throws Exception {


		// Each 1 ms sleep holds a pool thread, so 10,000 submissions quickly fill the core threads
		// and the queue slot.
		for(int i = 0 ; i < 1_0000; i ++){
			Stream.from("m-"+i).subscribeOn(Util.noopOnShutdown(sdkExecutor)).subscribe(new Consumer<String>() {
				@Override
				public void accept(String s) {
					try {
						TimeUnit.MILLISECONDS.sleep(1);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});


		}

		System.out.println("=================================");

		TimeUnit.SECONDS.sleep(1000 * 10);


	}




}
