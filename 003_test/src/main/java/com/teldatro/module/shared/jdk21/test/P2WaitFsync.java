/*
 * Stress-tests a FileIO store opened as a SimpleFileIO on a new path: main prints its disk stats,
 * times a full scan, runs one serial round of doConcurrency with fixed counts, then submits 3000
 * randomized rounds to a two-thread pool and waits for them all. Each round puts rows while
 * waiting for fsync, deletes and updates some of them, re-puts deleted keys, and checks
 * searchAfter, searchBefore, tail, top, a regex filter and get against what it wrote. Between
 * phases the private search helper scans every row, cross-checks it with get, and once more than
 * 1,000,000 rows exist it deletes about a third of them. Keys deleted that way go into a set
 * shared within a round, so the final get tally does not count them as missing. All rounds share
 * one FileIO, so the strict get and compareAndSet checks apply only when the concurrency flag is
 * false.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.FileIO;
import com.teldatro.kernel.shared.vfile.SimpleFileIO;

import java.io.File;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P2WaitFsync {
    private static final Logger log = LoggerFactory.getLogger(P2WaitFsync.class);

    static final boolean testMergedFileIO = false;
    static final boolean shardSupported = false;

    /**
     * Draws from Random.nextInt(max) until the value exceeds min, so it returns a value in
     * min+1..max-1: next(0, 100) yields 1..99 and next(10000, 30000) yields 10001..29999. A new
     * Random is built for each draw, and min must be below max - 1 or no draw can ever succeed.
     */
    static int next(int min, int max) {
        int i;
        do {
            i = new Random().nextInt(max);
        } while (i <= min);
        return i;
    }

    public static void main(String[] args) throws Exception {
        String filePath = "D:\\iohub\\test\\pscv2\\" + Util.uniqueFirstPart();
        File file = new File(filePath);
        // Removes whatever plain file or empty directory sits at the path; File.delete returns
        // false, without throwing, when nothing is removed.
        file.delete();

        SimpleFileIO.Conf conf = SimpleFileIO.Conf.defaultConf();
        conf.setWalDiskSizeMb(2);
        conf.setRowRegion(3);
        conf.setCompressed(true);
        FileIO simpleFileIO = new SimpleFileIO("test", filePath, conf, false);

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        simpleFileIO.diskFileStat().pretty(outputStreamWriter);
        outputStreamWriter.flush();

        // Runs once: counts every row the scan reports and logs that count with the elapsed time,
        // before any round adds data.
        for (int i = 0; i < 1; i++) {
            long start = System.currentTimeMillis();
            AtomicInteger c = new AtomicInteger(0);
            simpleFileIO.search(new FileIO.SearchListener() {
                @Override
                public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                    c.incrementAndGet();
                }
            });
            log.info("search(): " + c.get() + ", cost: " + Util.costTime(start));
            start = System.currentTimeMillis();
        }

        try {
            boolean concurrency = false;
            // Serial round with 10000 puts, deleteCount 3000 and updateCount 1000; the
            // post-increment break tests make that 3002 deletes and up to 1002 counted updates.
            // With concurrency false the per-row get and compareAndSet checks are strict, and an
            // exception is only logged, so the concurrent phase still runs.
            doConcurrency(simpleFileIO, 10000, 3000, 1000, false, concurrency);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        List<CompletableFuture<Void>> futureList = new ArrayList<>();
        int threadN = 2;
        ExecutorService executorService = Executors.newFixedThreadPool(threadN);
        // Each of the 3000 tasks sleeps 0 to 4 seconds, then runs a round with 10001..29999 puts
        // and delete and update counts of 0..29999; threadN > 1 is true, so every task uses the
        // relaxed concurrent checks.
        for (int i = 3000; i > 0; i--) {
            int min = 10000;
            int max = 30000;
            CompletableFuture<Void> future = CompletableFuture.runAsync(Util.catchRunnable(new Util.CatchRunnable() {
                @Override
                public void run() throws Exception {
                    TimeUnit.SECONDS.sleep(new Random().nextInt(5));
                    doConcurrency(simpleFileIO,
                            next(min, max),
                            new Random().nextInt(max),
                            new Random().nextInt(max),
                            false, threadN > 1);
                }
            }), executorService);

            futureList.add(future);
        }

        // allOf(...).get() blocks until every task finishes and throws ExecutionException if any
        // of them completed exceptionally.
        CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();

        log.info("ok , all task completed: " + futureList.size());
        executorService.shutdown();

        // shutdown() does not wait, but every task is already done here, so no round is still
        // using the store when it is closed.
        simpleFileIO.close();

        TimeUnit.SECONDS.sleep(3600);
    }

    /**
     * Scans every row through fileIO.search and returns how many rows the scan reported, counted
     * before any deletion here. For each row it compares get() with the scanned vcc when not
     * concurrent, logs keys the scan reports twice, and passes the numeric fields of the previous
     * and current key to check, throwing DBOpeException when it returns false. It then logs
     * count() beside the scan total and, when that total is above 1,000,000, deletes about a third
     * of the rows in key order, adding each deleted key to deletedKeySet.
     */
    private static int search(FileIO fileIO, boolean print, Check check, boolean concurrency, Set<String> deletedKeySet) {
        // Number of the previous key, starting at 0, so the first row is checked against 0: a
        // first key numbered 1 passes a check that requires a difference of exactly 1.
        AtomicLong key = new AtomicLong();
        long start = System.currentTimeMillis();
        int maxNum = 9990000;
        AtomicInteger sum = new AtomicInteger();
        AtomicReference<String> pre = new AtomicReference<>();
        // Holds every scanned row by key so a repeated key can be spotted; the whole scan is kept
        // in memory.
        Map<String, FileIO.FileGetResult> allMap = new LinkedHashMap<>();
        fileIO.search(new FileIO.SearchListener() {
            @Override
            public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                sum.incrementAndGet();

                // Once more than 9,990,000 rows are seen the scan is cancelled, but the current
                // row is still checked below.
                if (sum.get() > maxNum) {
                    searchContext.cancel();
                }

                String seq = fileGetResult.key();
                FileIO.FileGetResult got = fileIO.get(seq);
                if (!concurrency) {
                    // A missing row or a different vcc is only logged; the scan goes on.
                    if (got == null || got.vcc() != fileGetResult.vcc()) {
                        log.error("error: " + fileGetResult.vcc() + "," + fileGetResult.filePath()
                                + ", get: " + (got == null ? null : got.vcc()) + ", "
                                + (got == null ? null : got.filePath()));
                    }
                }

                // On a repeat, get is called 100 times and each result logged to show what the
                // store returns for that key, then both the earlier and the current row are
                // reported.
                if (allMap.containsKey(seq)) {
                    FileIO.FileGetResult previous = allMap.get(seq);
                    for (int i = 0; i < 100; i++) {
                        got = fileIO.get(seq);
                        log.info(got == null ? null : got.toString());
                    }
                    log.info("duplicate " + seq + " > " + previous.vcc() + "," + previous.filePath()
                            + ", after: " + fileGetResult.vcc() + ", " + fileGetResult.filePath());
                }
                allMap.put(seq, fileGetResult);

                if (print) {
                    Map map = JSONAccessor.impl().read(Util.utf8(fileGetResult.data()));
                    log.info(seq + " > " + JSONAccessor.impl().format(map));
                }

                // The second ':'-separated field of the key must parse as a long; a key without
                // ':' makes split(...)[1] throw ArrayIndexOutOfBoundsException.
                if (!check.valid(key.get(), Long.valueOf(seq.split(":")[1]), fileGetResult)) {
                    log.info("-------------------error start --------");
                    log.info(pre.get());
                    log.info(fileGetResult.filePath() + "," + seq + " > " + Util.utf8(fileGetResult.data()));
                    log.info("-------------------error end--------");
                    throw DBOpeException.from(key.get() + ", ERROR: " + seq);
                }
                // Updated only after the check passes, so the next row is compared with this one.
                key.set(Long.valueOf(seq.split(":")[1]));
                pre.set(fileGetResult.filePath() + "," + seq + " > " + Util.utf8(fileGetResult.data()));
            }
        });
        log.info("search() : " + sum.get() + " , cost: " + Util.costTime(start));

        start = System.currentTimeMillis();
        int c = fileIO.count();
        log.info("count() : " + c + " , cost: " + Util.costTime(start));

        log.info("count() , search(), sum: " + sum.get() + " == " + c + ", " + (sum.get() == c));

        start = System.currentTimeMillis();
        int count = 0;
        // Pages of up to 100 rows are deleted until the count exceeds a third of the total, tested
        // after each page: with 1,200,000 rows and full pages, 4,000 pages reach 400,000, which is
        // not above 400,000, so one more page stops it at 400,100.
        if (sum.get() > 1000000) {
            String deleteKey = null;
            do {
                // The first page is requested with a null key; each later page starts after the
                // last key deleted, since deleteKey is updated per row.
                List<FileIO.FileGetResult> list = fileIO.searchAfter(deleteKey, false, 100);
                if (Util.isEmpty(list)) {
                    break;
                }
                for (FileIO.FileGetResult fileGetResult : list) {
                    deleteKey = fileGetResult.key();
                    fileIO.delete(deleteKey);
                    deletedKeySet.add(deleteKey);
                    count++;
                }
            } while (count <= sum.get() / 3);
        }
        log.info("search sum: " + sum + ", delete: " + count + ", cost: " + Util.costTime(start));
        return sum.get();
    }

    /**
     * Row validator that search calls for every scanned row with the numeric key field of the
     * previous row (0 for the first) and of the current row; returning false makes search log both
     * rows and throw DBOpeException.
     */
    interface Check {
        boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult);
    }

    /**
     * Runs one round against fileIO in a fixed order: scan, dataCount puts each awaiting fsync,
     * scan, deletes, scan, updates of the remaining keys through put or compareAndSet, scan,
     * re-puts of deleted keys, scan, then range, ordering and regex checks from a random put key,
     * and a final get tally. Only the keys put in this round drive the delete, update and get
     * phases. The tally expects exactly delCount - updateDeletedCount of those keys to be missing,
     * treating keys removed by search's bulk delete as present.
     */
    private static void doConcurrency(FileIO fileIO, int dataCount, int deleteCount, int updateCount, boolean printGet,
                                      boolean concurrency) throws InterruptedException {
        log.info("----------------------- doSerial (" + !concurrency + ") all start ---------");

        Set<String> searchAndDeletedKeySet = new HashSet<>();
        Set<String> initKeySet = new HashSet<>();
        int initCount = search(fileIO, false, new Check() {
                    @Override
                    public boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult) {
                        initKeySet.add(fileGetResult.key());
                        // Always true unless deleteCount and updateCount are both 0 in a serial
                        // round; only then must numeric keys rise by exactly 1 from row to row.
                        return concurrency || deleteCount > 0 || updateCount > 0 || (currentKey - previousKey == 1);
                    }
                }, concurrency,
                searchAndDeletedKeySet);
        log.info("existing data count: " + initCount);

        log.info("ok , begin put");

        Map<String, FileIO.FilePutResult> filePutResultMap = new LinkedHashMap<>();
        for (int i = 0; i < dataCount; i++) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("i", i);
            meta.put("name", "name(" + Util.formatTime(LocalDateTime.now()) + "):" + i);
            Map<String, Object> data = new HashMap<>();
            data.put("desc", "desc(" + Util.formatTime(LocalDateTime.now()) + "):" + i);

            long start = System.currentTimeMillis();
            FileIO.FilePutResult putResult = fileIO.put(meta, Util.utf8(JSONAccessor.impl().format(data)));
            // start is taken before put, so the logged cost includes the wait of up to 3 seconds
            // for the write to be fsynced.
            putResult.awaitFsync(3, TimeUnit.SECONDS);

            // Insertion order is kept so the random start key below can be picked by its position
            // in put order.
            filePutResultMap.put(putResult.key(), putResult);

            log.info("put cost time: " + Util.costTime(start));
        }
        log.info("put completed: " + dataCount);

        Set<String> countAfterPutKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
                    @Override
                    public boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult) {
                        countAfterPutKeySet.add(fileGetResult.key());
                        return concurrency || deleteCount > 0 || updateCount > 0 || (currentKey - previousKey == 1);
                    }
                },
                concurrency,
                searchAndDeletedKeySet);

        Set<String> deletedKeySet = new HashSet<>();

        int delCount = 0;
        // Iterates a HashMap copy, so keys are taken in hash order rather than put order.
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();

            // A negative vcc from get is treated as a lost row.
            if (fileIO.get(key).vcc() < 0l) {
                throw DBOpeException.from("data is missing");
            }

            fileIO.delete(key);
            deletedKeySet.add(key);

            // Post-increment test: with deleteCount 0 the first key is deleted and delCount goes
            // to 1, then the second is deleted and 1 > 0 ends the loop, so deleteCount + 2 keys
            // are removed when enough exist and delCount ends at deleteCount + 2.
            if (delCount++ > deleteCount) {
                break;
            }
        }

        // Every key deleted above must now read back as null.
        for (String d : deletedKeySet) {
            FileIO.FileGetResult fileGetResult = fileIO.get(d);
            if (fileGetResult != null) {
                throw DBOpeException.from("the key should be deleted???");
            }
        }

        log.info("delete completed: " + delCount);

        log.info("rowCountIncludeInvalidData: " + fileIO.rowCountIncludeInvalidData());

        Set<String> countAfterDeleteKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
                    @Override
                    public boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult) {
                        countAfterDeleteKeySet.add(fileGetResult.key());
                        // After deletions leave gaps, strictly increasing key numbers are enough
                        // here.
                        return concurrency || deleteCount > 0 || updateCount > 0 || (currentKey - previousKey > 0);
                    }
                }, concurrency,
                searchAndDeletedKeySet);


        Set<String> updateExistsSet = new HashSet<>();

        int updateExistCount = 0;
        AtomicInteger noopCount = new AtomicInteger();
        AtomicInteger compareAndSetCount = new AtomicInteger();
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();
            if (deletedKeySet.contains(key)) {
                continue;
            }

            FileIO.FileGetResult fileGetResult = fileIO.get(key);
            if (fileGetResult == null) {
                throw DBOpeException.from("the key should exists???");
            }

            Map<String, Object> meta = new HashMap<>();
            meta.put("i", updateExistCount);
            meta.put("name", "update-name(" + Util.formatTime(LocalDateTime.now()) + "):" + updateExistCount);
            Map<String, Object> data = new HashMap<>();
            data.put("desc", "update-desc(" + Util.formatTime(LocalDateTime.now()) + "):" + updateExistCount);
            data.put("updated", key);

            // next(0, 100) gives 1..99, and 33 of those 99 values are multiples of 3, so about a
            // third of the updates go through compareAndSet.
            int next = next(0, 100);
            if (next % 3 == 0) {//compareAndSet
                FileIO.CompareAndSetResult compareAndSetResult = fileIO.compareAndSet(key, new FileIO.CompareAndSet() {
                    @Override
                    public FileIO.Setter test(FileIO.FileGetResult fileGetResult, FileIO.Operator operator) {
                        // Rows whose vcc is a multiple of 3 are left unchanged; the others keep
                        // their data and gain a compareAndSet entry in meta.
                        if (fileGetResult.vcc() % 3 == 0) {
                            noopCount.incrementAndGet();
                            return operator.noop();
                        } else {
                            Map<String, Object> map = fileGetResult.meta();
                            map.put("compareAndSet", "ok-" + next);
                            compareAndSetCount.incrementAndGet();
                            return operator.update().meta(map).data(fileGetResult.data());
                        }
                    }
                });

                // A noop is skipped without counting toward updateCount.
                if (compareAndSetResult.noop()) {
                    continue;
                }

                FileIO.FileGetResult gf = fileIO.get(key);
                // In a serial round, the stored vcc matching the one compareAndSet reported while
                // the compareAndSet entry is absent from meta counts as a failed update.
                if (!concurrency && gf.vcc() == compareAndSetResult.updated().vcc() && !gf.meta().containsKey("compareAndSet")) {
                    throw DBOpeException.from("error");
                } else {
                    updateExistsSet.add(key);

                    // Same post-increment stop as the deletes: at most updateCount + 2 counted
                    // updates.
                    if (updateExistCount++ > updateCount) {
                        break;
                    }
                }
            } else {
                // Overwrites the existing key with new meta and data.
                fileIO.put(key, meta, Util.utf8(JSONAccessor.impl().format(data)));
                updateExistsSet.add(key);
                if (updateExistCount++ > updateCount) {
                    break;
                }
            }
        }
        log.info("updated-exists completed: " + updateExistCount
                + ", compareAndSet noop: " + noopCount.get()
                + ", compareAndSet updated: " + compareAndSetCount.get());

        Set<String> countAfterUpdateExistsKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
                    @Override
                    public boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult) {
                        countAfterUpdateExistsKeySet.add(fileGetResult.key());
                        return true;
                    }
                },
                concurrency,
                searchAndDeletedKeySet);

        Set<String> updateDeletedSet = new HashSet<>();
        int updateDeletedCount = 0;
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();
            // Only keys deleted in this round's delete phase are re-put; the final tally expects
            // each of them to be readable again.
            if (!deletedKeySet.contains(key)) {
                continue;
            }

            Map<String, Object> meta = new HashMap<>();
            meta.put("i", updateDeletedCount);
            meta.put("name", "update-name(" + Util.formatTime(LocalDateTime.now()) + "):" + updateDeletedCount);
            Map<String, Object> data = new HashMap<>();
            data.put("desc", "update-desc(" + Util.formatTime(LocalDateTime.now()) + "):" + updateDeletedCount);
            data.put("updated-deleted", key);

            fileIO.put(key, meta, Util.utf8(JSONAccessor.impl().format(data)));

            updateDeletedSet.add(key);

            // Stops after updateCount + 2 re-puts or when deleted keys run out; either way
            // updateDeletedCount equals the number of keys re-put.
            if (updateDeletedCount++ > updateCount) {
                break;
            }
        }

        log.info("updated-deleted completed: " + updateDeletedCount + "/ " + updateDeletedSet.size());

        Set<String> countAfterUpdateDeletedKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
                    @Override
                    public boolean valid(long previousKey, long currentKey, FileIO.FileGetResult fileGetResult) {
                        countAfterUpdateDeletedKeySet.add(fileGetResult.key());
                        return true;
                    }
                },
                concurrency,
                searchAndDeletedKeySet);

        // The map is never empty here, because nextInt below throws IllegalArgumentException for a
        // bound of 0 before start could stay null.
        String start = null;
        // Picks the key at position i in put order. For example, i = 0 selects the first key put.
        int i = new Random().nextInt(filePutResultMap.size());
        int ic = 0;
        for (Map.Entry<String, FileIO.FilePutResult> entry : filePutResultMap.entrySet()) {
            if (ic++ >= i) {
                start = entry.getKey();
                break;
            }
        }

        LinkedHashMap<String, FileIO.FileGetResult> searchAfterMap = new LinkedHashMap<>();
        int searchAfterCount = 0;
        // Every key returned after start must compare greater than it in String order; at most 100
        // rows are requested.
        for (FileIO.FileGetResult fileGetResult : fileIO.searchAfter(start, false, 100)) {
            String seq = fileGetResult.key();
            if (seq.compareTo(start) <= 0) {
                throw DBOpeException.from("searchAfter error: " + seq);
            } else {
                searchAfterCount++;
                searchAfterMap.put(seq, fileGetResult);
            }
        }

        log.info("searchAfter( < " + start + ") completed, searchAfter count: " + searchAfterCount + "/ " + searchAfterMap.size());

        LinkedHashMap<String, FileIO.FileGetResult> searchBeforeMap = new LinkedHashMap<>();
        int searchBeforeCount = 0;
        // Keys here may equal start, since only keys greater than it are rejected.
        for (FileIO.FileGetResult fileGetResult : fileIO.searchBefore(start, false, 100)) {
            String seq = fileGetResult.key();
            if (seq.compareTo(start) > 0) {
                throw DBOpeException.from("searchBefore error: " + seq + " > " + start);
            } else {
                searchBeforeCount++;
                searchBeforeMap.put(seq, fileGetResult);
            }
        }

        log.info("searchBefore( > " + start + ") completed, searchBefore count: " + searchBeforeCount + "/ " + searchBeforeMap.size());


        int tailCount = 0;
        LinkedHashMap<String, FileIO.FileGetResult> tailMap = new LinkedHashMap<>();
        AtomicReference<FileIO.FileGetResult> last = new AtomicReference<>();
        for (FileIO.FileGetResult fileGetResult : fileIO.tail(100)) {
            String seq = fileGetResult.key();
            // The first row only seeds last; each later key must not be greater than the one
            // before it, so tail must return keys in descending order, and tailCount leaves out
            // the first row.
            if (tailMap.isEmpty()) {
                tailMap.put(seq, fileGetResult);
                last.set(fileGetResult);
            } else {
                tailMap.put(seq, fileGetResult);
                if (seq.compareTo(last.get().key()) > 0) {
                    throw DBOpeException.from("tail error: " + seq);
                } else {
                    tailCount++;
                    last.set(fileGetResult);
                }
            }
        }

        log.info("tail completed, tail count: " + tailCount);

        int topCount = 0;
        LinkedHashMap<String, FileIO.FileGetResult> topMap = new LinkedHashMap<>();
        last = new AtomicReference<>();

        for (FileIO.FileGetResult fileGetResult : fileIO.top(100)) {
            String key = fileGetResult.key();
            // Mirror of the tail check: keys must not decrease, and topCount also leaves out the
            // first row.
            if (topMap.isEmpty()) {
                topMap.put(key, fileGetResult);
                last.set(fileGetResult);
            } else {
                topMap.put(key, fileGetResult);
                if (key.compareTo(last.get().key()) < 0) {
                    throw DBOpeException.from("top error: " + key);
                } else {
                    topCount++;
                    last.set(fileGetResult);
                }
            }
        }

        log.info("top completed, top count: " + topCount);


        log.info("to do search / regex ");
        int regexCount = 0;
        // matches() needs the whole key to fit: at least one character, a 7, at least one
        // character, an 8, then anything, so "a7b8" matches while "78" does not.
        Pattern pattern = Pattern.compile(".+7.+8.*");
        // The predicate filters keys inside searchAfter, and each returned key is tested again
        // below.
        List<FileIO.FileGetResult> regexResultList = fileIO.searchAfter(start, false, 100, new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return pattern.matcher(s).matches();
            }
        });

        for (FileIO.FileGetResult fileGetResult : regexResultList) {
            String key = fileGetResult.key();
            if (!pattern.matcher(key).matches()) {
                throw DBOpeException.from("error: " + key);
            } else {
                regexCount++;
            }
        }

        log.info("search / regex completed, search / regex count: " + regexCount);

        log.info("to do get");
        int getCount = 0;
        for (String k : filePutResultMap.keySet()) {
            FileIO.FileGetResult fileGetResult = fileIO.get(k);
            if (fileGetResult == null) {
                // A missing key still counts as found when search's bulk delete removed it, so
                // only keys deleted by this round's own delete phase count as missing.
                if (searchAndDeletedKeySet.contains(k)) {
                    getCount++;
                }

                if (printGet) {
                    log.info("get, key deleted?: " + k);
                    continue;
                }
            } else {
                Map meta = fileGetResult.meta();

                byte[] data = fileGetResult.data();
                try {
                    Map map = JSONAccessor.impl().read(Util.utf8(data));
                    if (printGet) {
                        log.info(k + " (" + fileGetResult.vcc() + ")> " + JSONAccessor.impl().format(map));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // A row whose data is not valid JSON ends the tally early.
                    break;
                }
                getCount++;
            }
        }

        log.info("get completed, get count: " + getCount + "/ " + filePutResultMap.size() + "/ (deleted: "
                + ((filePutResultMap.size() - getCount) == (delCount - updateDeletedCount)) + ", "
                + (filePutResultMap.size() - getCount)
                + "==?" + (delCount - updateDeletedCount)
                + ")");

        // Checked only when assertions are enabled with -ea. In the serial round 3002 keys are
        // deleted and 1002 re-put, so 2000 of the 10000 keys must be missing.
        assert filePutResultMap.size() - getCount == delCount - updateDeletedCount;

        log.info("----------------------- doSerial all ok ---------");
    }
}
