/*
 * Stress-tests a LemonEngine store by running many randomized put, append, delete, update,
 * compare-and-set and range-query rounds, checking after each phase that full scans and point
 * reads agree with what the round wrote. start drives the run: it opens and inspects the engine,
 * runs one round inline, hands truncate and snapshot jobs to a scheduler, then submits 20000
 * rounds to a five-thread pool and waits for all of them. Each pooled round runs doConcurrency
 * under the shared side of one read-write lock, so rounds overlap, while truncate takes the
 * exclusive side and runs only when no round holds the lock. Each round writes under its own key
 * prefix, and static counters tally operations across all rounds for the progress log.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ReleasableLock;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;
import com.teldatro.kernel.shared.vfile.Tests;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PL {

    private static final Logger log = LoggerFactory.getLogger(PL.class);

    /**
     * One lock shared by every round and by truncate: sLock wraps its read side and xLock its
     * write side, so any number of holders of sLock can run together while xLock excludes them
     * all.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final ReleasableLock sLock = new ReleasableLock(readWriteLock.readLock());
    private static final ReleasableLock xLock = new ReleasableLock(readWriteLock.writeLock());
    /**
     * Single-threaded scheduler whose threads come from Util.newThreadFactory with the name
     * argument "truncate"; start gives it both the truncate and the snapshot jobs and shuts it
     * down at the end.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, Util.newThreadFactory("truncate"));

    // random value in (min, max)
    static int next(int min, int max) {
        // Rejection sampling: nextInt(max) yields 0..max-1 and any draw at or below min is
        // redrawn, so the result lies in min+1..max-1; next(0, 100) returns 1..99 and next(10000,
        // 30000) returns 10001..29999. A new Random is created for every draw.
        int f;
        do {
            f = new Random().nextInt(max);
        } while (f <= min);
        return f;
    }

    /**
     * Operation tallies shared by all concurrently running rounds; AtomicLong keeps increments
     * from different pool threads from being lost, and they are read only for the progress line
     * each task logs.
     */
    final static AtomicLong putOpsCount = new AtomicLong();
    final static AtomicLong delOpsCount = new AtomicLong();
    final static AtomicLong casOpsCount = new AtomicLong();
    final static AtomicLong getOpsCount = new AtomicLong();
    final static AtomicLong searchOpsCount = new AtomicLong();
    /**
     * Inside doConcurrency this field is shadowed by the parameter of the same name, and the put,
     * append and delete options there read the parameter.
     */
    final static boolean awaitFsync = false;

    public static void main(String[] args) throws Exception {
        // Entry point; runs start against a fixed engine directory.
        start(args, "D:\\iohub\\test\\psc-lemon");
    }

    public static void start(String[] args, String filePath) throws Exception {
        // Engine settings: a 256 MB memory buffer, a 1 MB write-ahead buffer with 3 MB on disk, a
        // 30 ms write-ahead interval, 10000 passed to setSparseIfMinCount and a 60000 ms delay
        // before merging starts.
        DefaultLemonEngine.Conf conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(256);
        conf.setSparseIfMinCount(10000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3);
        conf.setDelayStartMergeTimeMs(60000);
        conf.setWalIntervalMs(30);
        LemonEngine lemonEngine = new DefaultLemonEngine(filePath, conf);
        // Registers the engine with the engine manager under the name "pl" before any work starts.
        LemonEngine.mgr().add("pl", lemonEngine);

        {
            // Prints the engine's pretty view to standard output; the writer is flushed but not
            // closed, so System.out stays usable afterwards.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
            lemonEngine.pretty(outputStreamWriter);
            outputStreamWriter.flush();

            System.out.println("\r\n");
        }
        // Runs once: a full search callback counts every row to report the starting size and scan
        // time.
        for (int i = 0; i < 1; i++) {
            long start = System.currentTimeMillis();
            AtomicInteger c = new AtomicInteger(0);
            lemonEngine.search((a, b) -> {
                c.incrementAndGet();
            });
            log.info("search(): " + c.get() + ", cost: " + Util.costTime(start));
            start = System.currentTimeMillis();
        }

        {
            // Forces a merge and times it, then prints the engine view again.
            long start = System.currentTimeMillis();
            ((DefaultLemonEngine) lemonEngine).merge();
            log.info("merge completed, cost: " + Util.costTime(start));

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
            lemonEngine.pretty(outputStreamWriter);
            outputStreamWriter.flush();

            System.out.println("\r\n");
        }
        try {
            // Pages through every key in batches of 1000: the first call passes a null start, each
            // later call starts after the last key of the previous batch, and an empty batch ends
            // the loop. A failure is logged and the run continues.
            int count = 0;
            String scanKey = null;
            while (true) {
                long startTime = System.currentTimeMillis();
                List<LemonEngine.GetResult> list = lemonEngine.searchAfter(scanKey, false, 1000);
                log.info("already scan count: " + count + " , searchAfter (" + scanKey + ") cost: " + Util.costTime(startTime));
                if (Util.isEmpty(list)) {
                    break;
                }
                for (LemonEngine.GetResult fileGetResult : list) {
                    scanKey = fileGetResult.key();
                    count++;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        {
            // One snapshot before any writes, so the dump checks run against the data already on
            // disk.
            snapshot(lemonEngine);
        }
        try {
            // One serial round before the pool starts: 10000 keys, deleteCount 3000, updateCount
            // 1000, concurrency false, which enables the compare-and-set read-back check, and
            // taskIndex -1, which never triggers the every-30th print because -1 % 30 is -1. Its
            // exceptions are logged rather than rethrown.
            doConcurrency(lemonEngine, 10000, 3000, 1000, false , false, -1, false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Hands truncate to the scheduler with a 15 second argument; truncate itself does nothing
        // until the engine holds at least 900000 rows.
        Util.schedule(scheduledExecutorService, new Util.CatchRunnable() {
            @Override
            public void run() throws Exception {
                PL.truncate(lemonEngine);
            }
        }, 15, TimeUnit.SECONDS, (t) -> {
            if (t != null) {
                return true;
            }
            return true;
        }, () -> {
            return true;
        });

        // Hands snapshot to the same scheduler with a 3 second argument.
        Util.schedule(scheduledExecutorService, new Util.CatchRunnable() {
            @Override
            public void run() throws Exception {
                PL.snapshot(lemonEngine);
            }
        }, 3, TimeUnit.SECONDS, (t) -> {
            if (t != null) {
                return true;
            }
            return true;
        }, () -> {
            return true;
        });
        // Progress counters for the pooled tasks: allTaskCount rises at submission,
        // submittedTaskCount when a task wakes from its start delay, completedTaskCount on
        // success, errorTaskCount on exception, and engineErrorTaskCount on exception or a false
        // result.
        AtomicInteger allTaskCount = new AtomicInteger();
        AtomicInteger submittedTaskCount = new AtomicInteger();
        AtomicInteger completedTaskCount = new AtomicInteger();
        AtomicInteger errorTaskCount = new AtomicInteger();
        AtomicInteger engineErrorTaskCount = new AtomicInteger();

        List<CompletableFuture<Void>> futureList = new ArrayList<>();
        final int threadN = 5;
        // Five worker threads cap how many rounds hold the shared lock at once, so at most five
        // rounds interleave their writes.
        ExecutorService executorService = Executors.newFixedThreadPool(threadN);

        // Submits 20000 tasks with taskIndex counting down from 20000 to 1; finalI captures the
        // loop value for the inner class.
        for (int i = 20000; i > 0; i--) {
            int min = 10000, max = 30000;
            int finalI = i;
            CompletableFuture<Void> future = CompletableFuture.runAsync(Util.catchRunnable(new Util.CatchRunnable() {
                @Override
                public void run() throws Exception {
                    {
                        // A random 0 to 4 second delay staggers task starts.
                        TimeUnit.SECONDS.sleep(new Random().nextInt(5));

                        submittedTaskCount.incrementAndGet();
                        // The pass flag stays true only while no task has failed so far; rest is
                        // the number of tasks submitted to the pool that have not yet passed their
                        // start delay.
                        boolean f = errorTaskCount.get() == 0 && engineErrorTaskCount.get() == 0;
                        // The line goes to the info log and, through a second sink, to the error
                        // log with a "test only,ignore" prefix.
                        Util.logLink(("pl result: " + f + " ,error: " + errorTaskCount.get() + " ,engineError: " + engineErrorTaskCount.get() + " ,submitted: " + submittedTaskCount.get() + " ,completed: " + completedTaskCount.get() + " ,all: " + allTaskCount.get() + " ,rest: " + (allTaskCount.get() - submittedTaskCount.get()))
                                + " , ops > put: " + putOpsCount.get() + " , del: " + delOpsCount.get() + " , cas: " + casOpsCount.get() + " , get: " + getOpsCount.get() + " , search: " + searchOpsCount.get()
                        ).log(log::info).log((k) -> log.error("test only,ignore, " + k));
                    }
                    // Runs the round under the shared lock with an effectively unbounded wait, so
                    // it waits while truncate holds the exclusive lock.
                    PL.s_lock(new DoInLock<Void>() {
                        @Override
                        public Void doInLock() {
                            try {
                                // Randomized round: 10001..29999 keys, deleteCount and updateCount
                                // each 0..29999, and concurrency true, so the compare-and-set
                                // read-back check is skipped.
                                boolean checkResultFlag = doConcurrency(lemonEngine, next(min, max), new Random().nextInt(max), new Random().nextInt(max),
                                        false , true, finalI, false);
                                // doConcurrency either returns true or throws, so failures reach
                                // this task through the catch below.
                                if (!checkResultFlag) {
                                    engineErrorTaskCount.incrementAndGet();
                                }
                                completedTaskCount.incrementAndGet();
                                return null;
                            } catch (Exception e) {
                                // Counts the failure in both counters, then rethrows it wrapped;
                                // s_lock wraps it again in DBOpeException on the way out.
                                errorTaskCount.incrementAndGet();
                                engineErrorTaskCount.incrementAndGet();
                                log.error(e.getMessage(), e);
                                throw new RuntimeException(e);
                            }
                        }
                    }, Integer.MAX_VALUE, TimeUnit.SECONDS);
                }
            }), executorService);
            futureList.add(future);

            allTaskCount.incrementAndGet();
        }

        // Blocks until every task's future has completed.
        CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();

        log.info("ok , all task completed: " + futureList.size());
        // Shuts both executors down and closes the engine, then sleeps an hour so the process
        // stays alive after the run.
        executorService.shutdown();
        scheduledExecutorService.shutdown();
        lemonEngine.close();
        TimeUnit.SECONDS.sleep(3600);
    }

    /**
     * Sends System.out and System.err to one new log file whose name carries a yyyy-MM-dd-HHmmss
     * timestamp, then writes a sample line to each stream. If the file cannot be opened, the
     * exception is printed and the original streams stay in place; the final line is printed
     * either way.
     */
    private static void redirectSystemIoOut() {
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
            String logFileName = "D:\\iohub\\test\\log\\pl.log-" + timestamp + ".log";

            PrintStream out = new PrintStream(new FileOutputStream(logFileName));

            System.setOut(out);
            System.setErr(out);
            System.out.println("示例输出 ,这是控制台输出内容");
            System.err.println("示例输出 ,这是一个错误信息");

        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("程序继续运行...");
    }

    /**
     * Scans every row with the engine's search callback and checks the keys under PREFIX: each
     * must read back by get with the same vcc, appear once per scan and not be in
     * deletedResultMap. Keys that are also in filePutResultMap are counted, and that count must
     * equal the put map size minus the deleted map size, which holds because every deleted key is
     * also a put key; 100 puts with 5 deleted must yield 95. Returns the number of rows scanned,
     * across all prefixes.
     */
    private static int search(LemonEngine lemonEngine,
                              boolean concurrency,
                              Map<String, LemonEngine.PutResult> filePutResultMap,
                              Map<String, LemonEngine.DeleteResult> deletedResultMap,
                              String PREFIX) {
        long start = System.currentTimeMillis();
        AtomicInteger sum = new AtomicInteger();
        Map<String, LemonEngine.GetResult> allMap = new HashMap<>();
        AtomicInteger foundCount = new AtomicInteger();
        Set<String> foundSet = new HashSet<>();
        lemonEngine.search(new LemonEngine.SearchListener() {
            @Override
            public void onRow(LemonEngine.GetResult getResult, LemonEngine.SearchContext searchContext) {
                sum.incrementAndGet();
                String key = getResult.key();
                // With a null or empty PREFIX no row is checked, foundCount stays 0, and the empty
                // maps from the baseline call make the count check 0 == 0.
                if (!Util.isEmpty(PREFIX) && key.startsWith(PREFIX)) {
                    LemonEngine.GetResult result = lemonEngine.get(key);
                    if (result == null || result.vcc() != getResult.vcc()) {
                        throw DBOpeException.from("error: " + getResult.vcc() + "," + getResult.exists() + ", get: " + result.vcc() + ", ");
                    }
                    // allMap collects only this scan's prefixed rows, so a repeat means the scan
                    // returned the same key twice.
                    if (allMap.containsKey(key)) {
                        LemonEngine.GetResult b = allMap.get(key);
                        throw DBOpeException.from("duplicate " + key + " > " + b.vcc() + "," + b.exists() + ", after: " + getResult.vcc() + ", " + getResult.exists());
                    }
                    allMap.put(key, getResult);
                    if (deletedResultMap.containsKey(key)) {
                        throw DBOpeException.from("the key should be deleted: " + key);
                    }
                    if (filePutResultMap.containsKey(key)) {
                        foundCount.incrementAndGet();
                        foundSet.add(key);
                    }
                }
            }
        });
        searchOpsCount.incrementAndGet();
        // On a mismatch, the put keys that were neither seen nor deleted are fetched one by one
        // and logged before the exception, showing whether get still sees them.
        if (foundCount.get() != filePutResultMap.size() - deletedResultMap.size()) {
            HashSet<String> restSet = new HashSet<>(filePutResultMap.keySet());
            restSet.removeAll(foundSet);
            List<String> list = new HashSet<>(restSet).stream().filter(v -> !deletedResultMap.containsKey(v)).toList();
            for (String k : list) {
                LemonEngine.GetResult getResult = lemonEngine.get(k);
                getOpsCount.incrementAndGet();
                log.info("recheck: " + getResult.exists());
                if (getResult.exists()) {
                    log.info("recheck: " + getResult.exists() + ", " + JSONAccessor.impl().format(getResult.value()));
                }
            }
            throw DBOpeException.from(" data count does not match: " + foundCount.get() + " / " + (filePutResultMap.size() - deletedResultMap.size())
                    + ", filePutResultMap size: " + filePutResultMap.size() + ", deletedResultMap size: " + deletedResultMap.size());
        }
        log.info("search check result () : " + sum.get() + " / " + lemonEngine.count() + " , cost: " + Util.costTime(start) +
                ", foundCount-check: " + foundCount.get() + " / " + (filePutResultMap.size() - deletedResultMap.size()) + ", filePutResultMap size: " + filePutResultMap.size() + ", deletedResultMap size: " + deletedResultMap.size());
        start = System.currentTimeMillis();
        // count() is timed separately from the scan.
        int c = lemonEngine.count();
        log.info("count() : " + c + " , cost: " + Util.costTime(start));
        return sum.get();
    }

    /**
     * Per-call sequence appended to Util.uniqueFirstPart; the increasing number and the trailing
     * colon give each call a distinct prefix, so rounds running at once write separate key sets
     * and search's prefix filter sees only its own round's keys.
     */
    private static final AtomicInteger keySeq = new AtomicInteger();

    /**
     * Runs one full round under its own prefix and throws DBOpeException at the first
     * inconsistency. The phases run in a fixed order, each followed by a prefix scan through
     * search: put, delete, update or compare-and-set, re-creation of deleted keys, then range and
     * regex queries and a final get sweep. filePutResultMap holds every key written and
     * realDeletedKeySet the keys currently expected to be gone, and every check compares the
     * engine against these two maps.
     */
    private static boolean doConcurrency(LemonEngine lemonEngine,
                                         int dataCount, int deleteCount, int updateCount,
                                         boolean printGet, boolean concurrency, int taskIndex,
                                         boolean awaitFsync) throws Exception {
        final String PREFIX = Util.uniqueFirstPart() + "_" + keySeq.incrementAndGet() + ":";
        long allStart = System.currentTimeMillis();
        {
            log.info("----------------------- doSerial ( " + taskIndex + " ) (" + (!concurrency) + ")(" + PREFIX + ") all start ---------");
        }
        {
            // Baseline full scan with empty maps and no prefix, which only counts rows.
            int initCount = search(lemonEngine, concurrency, new HashMap<>(), new HashMap<>(), null);
            log.info("existing data count: " + initCount);
        }
        log.info("ok , begin put");
        Map<String, LemonEngine.PutResult> filePutResultMap = new LinkedHashMap<>();
        {
            // Writes dataCount new keys PREFIX+0, PREFIX+1 and so on; i = 0, 100, 200 and every
            // other multiple of 100 use append, the rest use put, and each write must report
            // created because the prefix is new.
            for (int i = 0; i < dataCount; i++) {
                Map<String, Object> data = new HashMap<>();
                data.put("desc", "desc(" + Util.formatTime(LocalDateTime.now()) + "):" + i);
                String key = (PREFIX + i);
                if (i % 100 == 0) {
                    LemonEngine.PutResult putResult = lemonEngine.append(key, data, LemonEngine.Options.fromWaitFsync(awaitFsync));
                    putOpsCount.incrementAndGet();
                    if (!putResult.created()) {
                        throw DBOpeException.from("put error: " + key);
                    }
                    // Keyed by the key the engine returns, in insertion order, which the random
                    // pivot pick later walks.
                    filePutResultMap.put(putResult.key(), putResult);
                } else {
                    LemonEngine.PutResult putResult = lemonEngine.put(key, data, LemonEngine.Options.fromWaitFsync(awaitFsync));
                    putOpsCount.incrementAndGet();
                    if (!putResult.created()) {
                        throw DBOpeException.from("put error: " + key);
                    }
                    filePutResultMap.put(putResult.key(), putResult);
                }
            }
        }
        log.info("put completed: " + dataCount);

        search(lemonEngine, concurrency, filePutResultMap, new HashMap<>(), PREFIX);

        HashMap<String, LemonEngine.DeleteResult> realDeletedKeySet = new HashMap<>();
        int selfDelCount = 0;
        {
            // Iterates a HashMap copy, so keys are taken in hash order rather than write order.
            // Each key must still exist before its delete. Because selfDelCount is compared before
            // it is incremented, the loop stops after deleteCount + 2 successful deletes: with
            // deleteCount 2 the checks see 0, 1 and 2, then 3 > 2 breaks, leaving selfDelCount at
            // 4. When deleteCount is dataCount or more, every key is deleted.
            for (Map.Entry<String, LemonEngine.PutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
                String key = entry.getKey();
                LemonEngine.GetResult getResult = lemonEngine.get(key);
                getOpsCount.incrementAndGet();
                if (!getResult.exists()) {
                    throw DBOpeException.from("the key is missing: " + key);
                }
                LemonEngine.DeleteResult deleteResult = lemonEngine.delete(key, LemonEngine.Options.fromWaitFsync(awaitFsync));
                delOpsCount.incrementAndGet();
                if (deleteResult.deleted()) {
                    realDeletedKeySet.put(key, deleteResult);
                    if (selfDelCount++ > deleteCount) {
                        break;
                    }
                }
            }
            // Read-back: no key that delete reported as deleted may still exist.
            for (String d : realDeletedKeySet.keySet()) {
                LemonEngine.GetResult fileGetResult = lemonEngine.get(d);
                getOpsCount.incrementAndGet();
                if (fileGetResult.exists()) {
                    throw DBOpeException.from("the key should be deleted???: " + d);
                }
            }
            log.info("delete completed: " + selfDelCount);
            log.info("row count, after delete: " + lemonEngine.count());
        }
        search(lemonEngine, concurrency, filePutResultMap, realDeletedKeySet, PREFIX);

        {
            // Updates the keys that were not deleted, choosing per key between compare-and-set and
            // a plain put. next(0, 100) gives 1..99, and 33 of those values are multiples of 3, so
            // about a third of the keys go through compareAndSet.
            Set<String> updateExistsSet = new HashSet<>();
            int updateExistCount = 0;
            AtomicInteger noopCount = new AtomicInteger();
            AtomicInteger compareAndSetCount = new AtomicInteger();
            for (Map.Entry<String, LemonEngine.PutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
                String key = entry.getKey();
                if (realDeletedKeySet.containsKey(key)) {
                    continue;
                }
                LemonEngine.GetResult getResult = lemonEngine.get(key);

                if (getResult == null || !getResult.exists()) {
                    throw DBOpeException.from("the key should exists???");
                }
                Map<String, Object> data = new HashMap<>();
                data.put("desc", "update-desc(" + Util.formatTime(LocalDateTime.now()) + "):" + updateExistCount);
                data.put("updated", key);
                data.put("updated-exists", true);
                int next = next(0, 100);
                if (next % 3 == 0) {
                    if (!lemonEngine.get(key).exists()) {
                        throw DBOpeException.from("error, key is deleted???: " + key);
                    }
                    // The callback receives the current row: when its vcc is divisible by 3 it
                    // returns noop; otherwise it adds a compareAndSet field to the current value
                    // and returns an update with that map, so the prepared data map is not written
                    // on this path.
                    LemonEngine.CompareAndSetResult compareAndSetResult = lemonEngine.compareAndSet(key, new LemonEngine.CompareAndSet() {
                        @Override
                        public LemonEngine.Setter test(LemonEngine.GetResult fileGetResult, LemonEngine.Operator operator) {
                            if (fileGetResult.vcc() % 3 == 0) {
                                noopCount.incrementAndGet();
                                return operator.noop();
                            }
                            Map<String, Object> map = fileGetResult.value();
                            map.put("compareAndSet", ("ok-" + next));
                            compareAndSetCount.incrementAndGet();
                            return operator.update().data(map);
                        }
                    }, LemonEngine.Options.fromWaitFsync(awaitFsync));
                    casOpsCount.incrementAndGet();
                    // Noops and updates that did not apply are skipped and are not counted toward
                    // updateCount.
                    if (compareAndSetResult.noop()) {
                        continue;
                    }
                    if (!compareAndSetResult.updated().updated()) {
                        continue;
                    }
                    LemonEngine.GetResult gf = lemonEngine.get(key);
                    // Only in a serial round: if the row's vcc still matches the one compareAndSet
                    // reported, the value must carry the compareAndSet field.
                    if (!concurrency && gf.vcc() == compareAndSetResult.updated().vcc() && (!gf.value().containsKey("compareAndSet"))) {
                        throw DBOpeException.from("compareAndSet error: " + key + ", " + JSONAccessor.impl().format(gf.value()));
                    }
                    updateExistsSet.add(key);
                    // Same stop rule as the deletes: the loop ends after updateCount + 2 counted
                    // updates, or when the keys run out.
                    if (updateExistCount++ > updateCount) {
                        break;
                    }
                } else {
                    // A put on an existing key must report updated; the re-read must then carry
                    // the vcc the put reported and the updated-exists field.
                    LemonEngine.PutResult put = (lemonEngine.put(key, data, LemonEngine.Options.fromWaitFsync(awaitFsync)));
                    putOpsCount.incrementAndGet();
                    if (!put.updated()) {
                        continue;
                    }
                    getResult = lemonEngine.get(key);
                    if (getResult == null || (put.vcc() != getResult.vcc()) || (!getResult.value().containsKey("updated-exists"))) {
                        throw DBOpeException.from("update error: " + key + ", " + JSONAccessor.impl().format(getResult.value()));
                    }
                    updateExistsSet.add(key);
                    if (updateExistCount++ > updateCount) {
                        break;
                    }
                }
            }
            log.info("updated-exists completed: " + updateExistCount + ", compareAndSet noop: " + noopCount.get() + ", compareAndSet updated: " + compareAndSetCount.get());
        }

        search(lemonEngine, concurrency, filePutResultMap, realDeletedKeySet, PREFIX);

        // Re-creates deleted keys: each put must report created, and the key moves out of
        // realDeletedKeySet, so later scans expect it again. By the same post-increment rule, at
        // most updateCount + 2 keys are restored.
        Set<String> recoveryDeletedSet = new HashSet<>();
        int recoveryDeletedCount = 0;
        {
            for (Map.Entry<String, LemonEngine.PutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
                String key = entry.getKey();
                if (!realDeletedKeySet.containsKey(key)) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>();
                data.put("desc", "update-desc(" + Util.formatTime(LocalDateTime.now()) + "):" + recoveryDeletedCount);
                data.put("updated-deleted", key);
                LemonEngine.PutResult putResult = lemonEngine.put(key, data, LemonEngine.Options.fromWaitFsync(awaitFsync));
                putOpsCount.incrementAndGet();
                if (!putResult.created()) {
                    throw DBOpeException.from("(recreate) / updated deleted error: " + key);
                }
                recoveryDeletedSet.add(key);
                realDeletedKeySet.remove(key);
                if (recoveryDeletedCount++ > updateCount) {
                    break;
                }
            }
            log.info("recovery deleted count: " + recoveryDeletedCount + "/ " + recoveryDeletedSet.size());
        }

        search(lemonEngine, concurrency, filePutResultMap, realDeletedKeySet, PREFIX);

        {
            // start becomes one of this round's written keys and serves as the pivot for the range
            // queries below.
            String start = null;
            {
                // Picks the i-th entry in insertion order. With 10 keys and i = 3, start is the
                // key ending in 3.
                int i = new Random().nextInt(filePutResultMap.size()), ic = 0;
                for (Map.Entry<String, LemonEngine.PutResult> entry : filePutResultMap.entrySet()) {
                    if (ic++ >= i) {
                        start = entry.getKey();
                        break;
                    }
                }
            }
            {
                LinkedHashMap<String, LemonEngine.GetResult> searchAfterMap = new LinkedHashMap<>();
                int searchAfterCount = 0;
                // Keys compare as strings, so PREFIX+"10" sorts before PREFIX+"2"; every key
                // returned after start must sort strictly above it.
                for (LemonEngine.GetResult fileGetResult : lemonEngine.searchAfter(start, false, 100)) {
                    String seq = fileGetResult.key();
                    if (seq.compareTo(start) <= 0) {
                        throw DBOpeException.from("searchAfter error: " + seq + " <=? " + start);
                    }
                    searchAfterCount++;
                    searchAfterMap.put(seq, fileGetResult);
                }
                searchOpsCount.incrementAndGet();
                log.info("searchAfter( < " + start + ") completed, searchAfter count: " + searchAfterCount + "/ " + searchAfterMap.size());
            }

            {
                LinkedHashMap<String, LemonEngine.GetResult> searchBeforeMap = new LinkedHashMap<>();
                int searchBeforeCount = 0;
                // searchBefore accepts keys equal to start as well as below it, unlike the strict
                // check on searchAfter.
                for (LemonEngine.GetResult fileGetResult : lemonEngine.searchBefore(start, false, 100)) {
                    String seq = fileGetResult.key();
                    if (seq.compareTo(start) > 0) {
                        throw DBOpeException.from("searchBefore error: " + seq + " > " + start);
                    }
                    searchBeforeCount++;
                    searchBeforeMap.put(seq, fileGetResult);
                }
                searchOpsCount.incrementAndGet();
                log.info("searchBefore( > " + start + ") completed, searchBefore count: " + searchBeforeCount + "/ " + searchBeforeMap.size());
            }

            {
                int tailCount = 0;
                LinkedHashMap<String, LemonEngine.GetResult> tailMap = new LinkedHashMap<>();
                AtomicReference<LemonEngine.GetResult> last = new AtomicReference<>();
                // tail must come back in non-increasing key order, each key compared with the
                // previous one; tailCount counts only the entries after the first, so 100 returned
                // rows give 99.
                for (LemonEngine.GetResult fileGetResult : lemonEngine.tail(100)) {
                    String seq = fileGetResult.key();
                    if (tailMap.isEmpty()) {
                        tailMap.put(seq, fileGetResult);
                        last.set(fileGetResult);
                    } else {
                        tailMap.put(seq, fileGetResult);
                        if (seq.compareTo(last.get().key()) > 0) {
                            throw DBOpeException.from("tail error: " + seq);
                        }
                        tailCount++;
                        last.set(fileGetResult);
                    }
                }
                searchOpsCount.incrementAndGet();
                log.info("tail completed, tail count: " + tailCount);
            }

            {
                int topCount = 0;
                LinkedHashMap<String, LemonEngine.GetResult> topMap = new LinkedHashMap<>();
                AtomicReference<LemonEngine.GetResult> last = new AtomicReference<>();
                // top is checked the other way round, each key at or above the previous one.
                for (LemonEngine.GetResult fileGetResult : lemonEngine.top(100)) {
                    String key = fileGetResult.key();
                    if (topMap.isEmpty()) {
                        topMap.put(key, fileGetResult);
                        last.set(fileGetResult);
                    } else {
                        topMap.put(key, fileGetResult);
                        if (key.compareTo(last.get().key()) < 0) {
                            throw DBOpeException.from("top error: " + key);
                        }
                        topCount++;
                        last.set(fileGetResult);
                    }
                }
                searchOpsCount.incrementAndGet();
                log.info("top completed, top count: " + topCount);
            }

            {
                log.info("to do search / regex ");
                int regexCount = 0;
                // matches() needs the whole key to fit: at least one character before a 7, at
                // least one between it and a later 8, then anything; a key ending in "x7y8"
                // matches. Results from the predicate-filtered searchAfter are re-matched against
                // the same pattern.
                Pattern pattern = Pattern.compile(".+7.+8.*");
                List<LemonEngine.GetResult> regexResultList = lemonEngine.searchAfter(start, false, 100, new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return pattern.matcher(s).matches();
                    }
                });
                searchOpsCount.incrementAndGet();
                for (LemonEngine.GetResult fileGetResult : regexResultList) {
                    String key = fileGetResult.key();
                    if (!pattern.matcher(key).matches()) {
                        throw DBOpeException.from("error: " + key);
                    }
                    regexCount++;
                }

                log.info("search / regex completed, search / regex count: " + regexCount);
            }
        }

        {
            log.info("to do get, then check , filePutResultMap: " + filePutResultMap.size() + ", realDeletedKeySet: " + realDeletedKeySet.size() + ", recoveryDeletedSet: " + recoveryDeletedSet.size());
            long reCheckCount = 0;
            int getCount = 0, shouldDeletedButExistsCount = 0;
            List<String> shouldDeletedButExistsSample = new ArrayList<>();
            // Final sweep over every written key: a missing key must be in realDeletedKeySet; a
            // present key still listed there is counted, sampled up to 100 times for the log, and
            // read 10 more times, with reCheckCount tallying how often it still exists.
            for (String k : filePutResultMap.keySet()) {
                LemonEngine.GetResult fileGetResult = lemonEngine.get(k);
                getOpsCount.incrementAndGet();
                if (!fileGetResult.exists()) {
                    if (!realDeletedKeySet.containsKey(k)) {
                        throw DBOpeException.from("should be existing: " + k + ", selfDelCount: " + selfDelCount + ", recoveryDeletedCount: " + recoveryDeletedCount);
                    }
                    continue;
                }
                if (realDeletedKeySet.containsKey(k)) {
                    shouldDeletedButExistsCount++;
                    if (shouldDeletedButExistsSample.size() < 100) {
                        shouldDeletedButExistsSample.add(k + "@vcc=" + fileGetResult.vcc());
                    }
                    for (int i = 0; i < 10; i++) {
                        fileGetResult = lemonEngine.get(k);
                        if (fileGetResult.exists()) {
                            reCheckCount++;
                        }
                    }
                }
                getCount++;
            }
            log.info("shouldDeletedButExistsCount: " + shouldDeletedButExistsCount + ", sample: " + JSONAccessor.impl().format(shouldDeletedButExistsSample));
            log.info("reCheckCount: " + reCheckCount);
            // Every key is either present or expected to be deleted, so the number written minus
            // the number present must equal the deleted count: 100 written with 3 still deleted
            // needs 97 present. A present key still listed as deleted makes the two sides differ
            // and throws.
            boolean checkResultFlag = (filePutResultMap.size() - getCount) == realDeletedKeySet.size();
            log.info("get completed, get count: " + getCount + "/ " + filePutResultMap.size() + "/ (checkDeleted: " + checkResultFlag + ", " + (filePutResultMap.size() - getCount) + "==?" + realDeletedKeySet.size() + "), selfDelCount: " + selfDelCount + ", recoveryDeletedCount: " + recoveryDeletedCount);
            if ((filePutResultMap.size() - getCount) != realDeletedKeySet.size()) {
                throw DBOpeException.from("DATA ERROR");
            }
        }

        {
            log.info("----------------------- doSerial ( " + taskIndex + " ) all ok ( cost: " + Util.costTime(allStart) + " ) ---------");
        }
        // Prints the engine view for task indexes that are multiples of 30, such as 30, 60 and up
        // to 19980 among the pooled tasks.
        if (taskIndex % 30 == 0) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
            lemonEngine.pretty(outputStreamWriter);
            outputStreamWriter.flush();

            System.out.println("\r\n");
        }
        return true;
    }

    /**
     * Work run by x_lock or s_lock while the lock is held; its return value is passed back to
     * their caller.
     */
    private interface DoInLock<T> {
        T doInLock();
    }

    /**
     * Dumps the engine through Tests.dump, collecting every key the dump emits and comparing that
     * number with the count reported through onCount. After a cancel the collected keys may be
     * fewer than the reported count but not more; otherwise the two must be equal. The engine's
     * pretty view is logged as source next to the dump's disk file statistics.
     */
    private static void snapshot(LemonEngine lemonEngine) throws Exception {
        long startTime = System.currentTimeMillis();
        // Presized to the current row count; rows written during the dump can still grow the list.
        List<String> keyList = new ArrayList<>(lemonEngine.count());
        AtomicInteger count = new AtomicInteger();
        LemonEngine.DumpConf dumpConf = new LemonEngine.DumpConf();
        // Passes 3600 seconds to setSnapshotCreatedWaitTimeSec.
        dumpConf.setSnapshotCreatedWaitTimeSec(3600);
        AtomicInteger c = new AtomicInteger();
        AtomicBoolean dumpCancelled = new AtomicBoolean(false);
        Tests.dump(lemonEngine, new LemonEngine.SearchListener() {
                    @Override
                    public void onRow(LemonEngine.GetResult getResult, LemonEngine.SearchContext searchContext) {
                        keyList.add(getResult.key());
                        // At row 999001 the dump is cancelled, and the flag changes the check
                        // below from equality to an upper bound.
                        if (c.incrementAndGet() > 999000) {
                            searchContext.cancel();
                            dumpCancelled.set(true);
                        }
                    }
                },
                new DefaultLemonEngine.DumpStatListener() {
                    @Override
                    public void onCount(int c) {
                        count.set(c);
                    }

                    @Override
                    public void onDiskFileStat(String diskFileStat) {
                        log.info("\r\n============== snapshot ==============\r\n" + diskFileStat);
                    }
                },
                dumpConf);
        {
            // The pretty view is rendered into memory and logged as UTF-8 text; try-with-resources
            // closes the buffer.
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
                lemonEngine.pretty(outputStreamWriter);
                outputStreamWriter.flush();

                log.info("\r\n============== source ==============\r\n" + Util.utf8(byteArrayOutputStream.toByteArray()));
            }
        }
        log.info("snapshot size: " + ((keyList.size() == count.get())) + ", " + keyList.size() + " ==?" + count.get() + " , " + "" + ((keyList.size() == count.get())) + ", source: " + lemonEngine.count() + ", cost: " + Util.costTime(startTime));

        if (dumpCancelled.get() && keyList.size() > count.get()) {
            throw DBOpeException.from("SNAPSHOT ERROR, key size: " + keyList.size() + ", count: " + count.get());
        }
        if ((!dumpCancelled.get()) && (keyList.size() != count.get())) {
            throw DBOpeException.from("SNAPSHOT ERROR, key size: " + keyList.size() + ", count: " + count.get());
        }
    }

    /**
     * Single-method check over a GetResult with long min and max bounds.
     */
    interface Check {
        boolean valid(long min, long max, LemonEngine.GetResult getResult);
    }


    /**
     * Once the engine holds at least 900000 rows, deletes keys from the start of the key order
     * under the exclusive lock, so no round is checking while keys disappear. It pages in batches
     * of 1000 and tests count <= sum / 3 only after a whole batch: with sum 900000 the limit is
     * 300000, the 300th batch brings count to exactly 300000, which still passes, and the 301st
     * ends the loop at 301000. An empty batch also ends it. sum is read before the lock is taken.
     */
    private static void truncate(final LemonEngine lemonEngine) {
        int sum = lemonEngine.count();
        {
            if (sum < 900000) {
                return;
            }
            log.info("to get x lock , ready truncate: " + sum);
            x_lock(new DoInLock<Void>() {
                @Override
                public Void doInLock() {
                    log.info("got x lock , begin truncate: " + sum);
                    long start = System.currentTimeMillis();
                    int count = 0;
                    String deleteKey = null;
                    do {
                        List<LemonEngine.GetResult> list = lemonEngine.searchAfter(deleteKey, false, 1000);
                        if (Util.isEmpty(list)) {
                            break;
                        }
                        for (LemonEngine.GetResult fileGetResult : list) {
                            deleteKey = fileGetResult.key();
                            // This delete uses the one-argument overload, without the fsync
                            // options the rounds pass.
                            lemonEngine.delete(deleteKey);
                            count++;
                        }
                    } while (count <= sum / 3);
                    log.info("truncate ok ,search sum: " + sum + ", delete: " + count + ", cost: " + Util.costTime(start));
                    return null;
                }
            }, Integer.MAX_VALUE, TimeUnit.SECONDS);
        }
        log.info("release x lock , truncate ok ");
    }

    /**
     * Runs doInLock while holding the exclusive write lock. A null from acquire is treated as a
     * timeout and becomes a TimeoutException; try-with-resources releases the lock after the
     * callback, and Java skips close when the resource is null. Any exception, from acquiring or
     * from the callback, is rethrown through DBOpeException.from.
     */
    private static <T> T x_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock metaXLock = xLock.acquire(time, unit)) {
                if (metaXLock == null) {
                    throw new TimeoutException("metaXLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }

    /**
     * Same as x_lock but on the shared read lock, so several callers can hold it at once while
     * x_lock waits.
     */
    private static <T> T s_lock(DoInLock<T> doInLock, long time, TimeUnit unit) {
        try {
            try (ReleasableLock metaSLock = sLock.acquire(time, unit)) {
                if (metaSLock == null) {
                    throw new TimeoutException("metaSLock timeout: " + unit.toSeconds(time));
                }
                return doInLock.doInLock();
            }
        } catch (Exception e) {
            throw DBOpeException.from(e);
        }
    }
}
