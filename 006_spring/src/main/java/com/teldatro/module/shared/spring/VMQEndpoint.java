/*
 * Serves read-only HTTP views of named file-based pub/sub instances found through
 * VFileBasedPubSub.mgr(). The views are topic statistics, consumer statistics for a topic or for
 * one consumer, the list of instance names, and a page of records from one partition. Every lookup
 * except the name list goes through submitAndGet0, which runs it on a shared pool of 16 threads
 * and waits at most 15 seconds. An unknown name, a failure or a timeout all come back as a
 * BaseResult error rather than as an exception. The pool is shut down when the Spring context
 * calls destroy.
 */
package com.teldatro.module.shared.spring;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;
import com.teldatro.kernel.shared.vmq.VMQ;
import com.teldatro.module.shared.BaseResult;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "com.teldatro.module.shared.spring.VMQEndpoint")
@RequestMapping("/module-shared/vmq")
public class VMQEndpoint implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(VMQEndpoint.class);

    /**
     * All requests share this pool, so at most 16 lookups run at once and the rest wait in its
     * queue. Time spent queued counts against the 15-second limit, because the wait starts right
     * after submit.
     */
    final ExecutorService executorService = Executors.newFixedThreadPool(16, Util.newThreadFactory("vmq-seek"));

    /**
     * Called when the context closes: stops the pool, whose threads end once their tasks are done.
     */
    @Override
    public void destroy() {
        executorService.shutdown();
    }

    /**
     * Runs the callable on the pool and blocks for up to timeout. Whatever goes wrong, the
     * exception is handed to function and its value is returned instead: submit may be rejected,
     * the wait may time out or be interrupted, or the task may throw. A task failure reaches
     * function wrapped in the ExecutionException from Future.get, not as the original exception.
     */
    private <T> T submitAndGet0(Callable<T> callable, Function<Exception, T> function, int timeout, TimeUnit timeUnit) {
        Future<T> future = null;
        try {
            future = executorService.submit(() -> {
                try {
                    return callable.call();
                } catch (Throwable e) {
                    // Logs the failure on the worker thread, then rethrows it unchecked so the
                    // Future completes exceptionally.
                    log.error(e.getMessage(), e);
                    throw Util.convert2RuntimeException(e);
                }
            });

            return future.get(timeout, timeUnit);
        } catch (Exception e) {
            // future stays null only when submit itself threw, for example after destroy has shut
            // the pool down.
            if (future != null) {
                try {
                    // Asks a still-running task to stop by interrupting its worker thread; on a
                    // finished task this does nothing.
                    future.cancel(true);
                } catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                }
            }
            return function.apply(e);
        }
    }

    @GetMapping(value = "/topicStat")
    @ResponseBody
    public BaseResult<List<VMQ.TopicStat>> topicStat(@RequestParam(name = "name") String name) {
        return submitAndGet0(new Callable<BaseResult<List<VMQ.TopicStat>>>() {
            @Override
            public BaseResult<List<VMQ.TopicStat>> call() throws Exception {
                VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.mgr().get(name);

                // No instance is registered under this name, so an error result carrying the name
                // is returned instead of throwing.
                if (vFileBasedPubSub == null) {
                    return BaseResult.error(null, "cannot find vmq: " + name);
                }

                List<VMQ.TopicStat> topicStatList = vFileBasedPubSub.topicStat();

                return BaseResult.success(topicStatList);
            }
        }, t -> BaseResult.error(null, t.getMessage()), 15, TimeUnit.SECONDS);
    }

    @GetMapping(value = "/consumerStat/topic")
    @ResponseBody
    public BaseResult<List<VMQ.ConsumerStat>> consumerStat(@RequestParam(name = "name") String name, @RequestParam(name = "topic") String topic) {
        return submitAndGet0(new Callable<BaseResult<List<VMQ.ConsumerStat>>>() {
            @Override
            public BaseResult<List<VMQ.ConsumerStat>> call() throws Exception {
                VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.mgr().get(name);
                if (vFileBasedPubSub == null) {
                    return BaseResult.error(null, "cannot find vmq: " + name);
                }
                List<VMQ.ConsumerStat> consumerStatList = vFileBasedPubSub.consumerStat(topic);
                return BaseResult.success(consumerStatList);
            }
        }, t -> BaseResult.error(null, t.getMessage()), 15, TimeUnit.SECONDS);
    }

    @GetMapping(value = "/consumerStat/topicConsumer")
    @ResponseBody
    public BaseResult<VMQ.ConsumerStat> consumerStat(@RequestParam(name = "name") String name, @RequestParam(name = "topic") String topic, @RequestParam(name = "consumer") String consumer) {
        return submitAndGet0(new Callable<BaseResult<VMQ.ConsumerStat>>() {
            @Override
            public BaseResult<VMQ.ConsumerStat> call() throws Exception {
                VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.mgr().get(name);
                if (vFileBasedPubSub == null) {
                    return BaseResult.error(null, "cannot find vmq: " + name);
                }
                VMQ.ConsumerStat consumerStat = vFileBasedPubSub.consumerStat(topic, consumer);
                return BaseResult.success(consumerStat);
            }
        }, t -> BaseResult.error(null, t.getMessage()), 15, TimeUnit.SECONDS);
    }

    /**
     * Unlike the other endpoints, this runs directly on the request thread with no timeout.
     */
    @GetMapping(value = "/listVMQ")
    @ResponseBody
    public BaseResult<List<String>> listVMQ() {
        return BaseResult.success(VFileBasedPubSub.mgr().list());
    }

    /**
     * When the reversed parameter is absent, Spring binds the primitive boolean to false; offset
     * may be absent and is then null.
     */
    @GetMapping(value = "/seekData")
    @ResponseBody
    public BaseResult<List<? extends VFileBasedPubSub.Record>> seekData(@RequestParam(name = "name") String name,
                                                                        @RequestParam(name = "topic") String topic,
                                                                        @RequestParam(name = "partition") int partition,
                                                                        @RequestParam(name = "offset", required = false) Long offset,
                                                                        @RequestParam(name = "size") int size,
                                                                        @RequestParam(name = "reversed", required = false) boolean reversed) {
        return submitAndGet0(new Callable<BaseResult<List<? extends VFileBasedPubSub.Record>>>() {
            @Override
            public BaseResult<List<? extends VFileBasedPubSub.Record>> call() throws Exception {
                VFileBasedPubSub vFileBasedPubSub = VFileBasedPubSub.mgr().get(name);
                if (vFileBasedPubSub == null) {
                    return BaseResult.error(null, "cannot find vmq: " + name);
                }

                // Start offset for poll. Without an offset, a forward read starts at 0 and a
                // reversed read ends at the partition's max offset: with maxOffset 1000 and size
                // 50, start is 950. With an offset, a reversed read takes the size records just
                // before it: offset 500 with size 20 gives start 480. Nothing clamps start, so
                // offset 10 with size 20 yields -10.
                long start;
                if (offset == null) {
                    start = 0L;
                    if (reversed) {
                        start = Util.convert2Self(vFileBasedPubSub.maxOffset(topic, partition), 0L) - size;
                    }
                } else {
                    start = offset;
                    if (reversed) {
                        start = start - size;
                    }
                }

                List<? extends VFileBasedPubSub.Record> list = vFileBasedPubSub.poll(topic, partition, start, size);
                // For reversed reads the fetched page is sorted in place by offset, highest first,
                // so the newest record comes first.
                if (reversed) {
                    list.sort(Comparator.comparing(VFileBasedPubSub.Record::offset).reversed());
                }

                return BaseResult.success(list);
            }
        }, t -> BaseResult.error(null, t.getMessage()), 15, TimeUnit.SECONDS);
    }

}
