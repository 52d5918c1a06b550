/*
 * Exercises a FileIO store end to end. main picks one of three FileIO implementations from two
 * static flags, prints its disk statistics and counts rows with a full search. It then runs one
 * serial doConcurrency pass and 3000 randomized passes on a two-thread pool that share the same
 * instance, waiting for all of them before closing. Each pass scans through search, puts new rows,
 * deletes some, updates live keys with put or compareAndSet, re-puts deleted keys, then checks
 * searchAfter, searchBefore, tail, top, a key-pattern filter and get against what it wrote. A
 * mismatch throws DBOpeException.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.FileIO;
import com.teldatro.kernel.shared.vfile.LayeredFileIO;
import com.teldatro.kernel.shared.vfile.SimpleFileIO;
import com.teldatro.kernel.shared.vfile.SimpleShardFileIO;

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

public class P {
    private final static Logger log = LoggerFactory.getLogger(P.class);

    /**
     * Returns a random int strictly above min and below max by redrawing until the value exceeds
     * min, e.g. next(0, 100) yields 1..99 and next(10_000, 30_000) yields 10001..29999. It needs
     * max > 0 and min < max - 1, otherwise no draw can pass and the loop never ends.
     */
    static int next(int min, int max) {
        int v;
        do {
            v = (new Random()).nextInt(max);
        } while (v <= min);
        return v;
    }

    /**
     * When true, main builds a layered or shard store and search parses each whole key as a long.
     * When false, main builds a SimpleFileIO and search parses the second ':'-separated part of
     * the key.
     */
    static boolean testMergedFileIO = true;

    /**
     * Only read when testMergedFileIO is true; it switches to SimpleShardFileIO with three shards
     * and a separate base directory.
     */
    static boolean shardSupported = false;

    public static void main(String[] args) throws Exception {
        // The path is a fixed Windows directory plus Util.uniqueFirstPart(), so each store variant
        // writes under its own directory.
        String filePath = "D:\\iohub\\test\\pscv2\\" + Util.uniqueFirstPart();
        if (shardSupported) {
            filePath = "D:\\iohub\\test\\psc-shardv2\\" + Util.uniqueFirstPart();
        }
        File file = new File(filePath);
        // Only the plain SimpleFileIO run removes the path first; the merged variants open
        // whatever already exists there.
        if (!testMergedFileIO) {
            file.delete();
        }

        FileIO simpleFileIO;

        if (testMergedFileIO) {
            if (shardSupported) {
                SimpleShardFileIO.Conf mergedConf = new SimpleShardFileIO.Conf();
                mergedConf.setShardCount(3);
                mergedConf.setMemoryBufferSizeMb(100L);
                mergedConf.setAutoIncrement(true);
                simpleFileIO = new SimpleShardFileIO(filePath, mergedConf);
            }
            else {
                LayeredFileIO.Conf mergedConf = LayeredFileIO.Conf.defaultConf();
                mergedConf.setWalDiskSizeMb(5L);
                mergedConf.setCompressed(true);
                mergedConf.setRowRegion(100);
                mergedConf.setMerged(true);
                mergedConf.setAutoIncrement(true);
                mergedConf.setMemoryBufferSizeMb(2000L);
                mergedConf.setKeepMaxFileCountAtMerging(1);
                mergedConf.setForceMergeIfMaxSkipCountAtMerging(1);
                simpleFileIO = new LayeredFileIO(filePath, mergedConf);
            }
        }
        else {
            SimpleFileIO.Conf conf = SimpleFileIO.Conf.defaultConf();
            conf.setWalDiskSizeMb(2L);
            conf.setRowRegion(3);
            conf.setCompressed(true);
            simpleFileIO = new SimpleFileIO("test", filePath, conf, false);
        }

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        // Writes the store's disk statistics to standard output. The flush pushes the writer's
        // buffered text out; the writer is left open so System.out is not closed.
        simpleFileIO.diskFileStat().pretty(outputStreamWriter);
        outputStreamWriter.flush();

        for (int i = 0; i < 1; i++) {
            long start = System.currentTimeMillis();
            AtomicInteger c = new AtomicInteger(0);
            // Counts every row the store yields by incrementing an atomic counter in the listener,
            // giving a baseline row count before any writes.
            simpleFileIO.search((result, context) -> {
                c.incrementAndGet();
            });
            log.info("search(): " + c.get() + ", cost: " + Util.costTime(start));

            start = System.currentTimeMillis();
        }

        try {
            // Serial pass with 10000 puts and delete and update limits of 3000 and 1000. Because
            // those limits are nonzero, the Check callbacks accept any key order. A failure here
            // is logged and main continues to the concurrent phase.
            doConcurrency(simpleFileIO, 10_000, 3_000, 1000, false, false);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        List<CompletableFuture<Void>> futureList = new ArrayList<>();

        // With two threads, threadN > 1 is true, so every pooled pass runs with concurrency set
        // and skips the checks that assume no other writer.
        int threadN = 2;
        ExecutorService executorService;

        executorService = Executors.newFixedThreadPool(threadN);

        final FileIO simpleFileIOFinal = simpleFileIO;
        for (int i = 3000; i > 0; i--) {
            final int min = 10_000;
            final int max = 30_000;
            // Each task sleeps 0 to 4 seconds, then runs a pass with 10001..29999 puts and delete
            // and update limits drawn from 0..29999 on the shared store.
            CompletableFuture<Void> future = CompletableFuture.runAsync(Util.catchRunnable(new Util.CatchRunnable() {
                @Override
                public void run() throws Exception {
                    TimeUnit.SECONDS.sleep(new Random().nextInt(5));
                    doConcurrency(simpleFileIOFinal, next(min, max), new Random().nextInt(max), new Random().nextInt(max), false, threadN > 1);
                }
            }), executorService);
            futureList.add(future);
        }

        // Blocks until all 3000 futures finish; if any future completed exceptionally, get throws.
        CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();
        log.info("ok , all task completed: " + futureList.size());
        executorService.shutdown();

        // Closes the store after the pool has been told to shut down, then keeps the JVM alive for
        // one hour.
        simpleFileIO.close();
        TimeUnit.SECONDS.sleep(60 * 60);
    }


    /**
     * Callback run once per scanned row. It receives the previous row's parsed key (0 for the
     * first row), this row's parsed key and the row itself. Returning false makes search log both
     * rows and throw.
     */
    interface Check {
        boolean valid(long currentKey, long seq, FileIO.FileGetResult getResult);
    }


    /**
     * Scans the whole store in the order search delivers rows, checking each row against get,
     * duplicates and the Check callback. It compares the scanned total with count() and, for
     * stores over one million rows, deletes a little over a third of them. It returns the number
     * of rows scanned.
     */
    private static int search(FileIO fileIO, boolean print, Check check, boolean concurrency, Set<String> deletedKeySet) {
        // Holds the previous row's parsed key so Check can compare consecutive rows; it starts at
        // 0.
        AtomicLong key = new AtomicLong();
        long start = System.currentTimeMillis();
        // 9,990,000 rows; once the running total exceeds this, the scan is cancelled, though the
        // row that crossed the limit is still processed below.
        int maxNum = 999_0000;
        AtomicInteger sum = new AtomicInteger();
        AtomicReference<String> pre = new AtomicReference<>();
        // Every scanned row is kept by key to detect a key delivered twice in one scan, so memory
        // grows with the row count.
        Map<String, FileIO.FileGetResult> allMap = new LinkedHashMap<>();
        fileIO.search(new FileIO.SearchListener() {
            @Override
            public void onRow(FileIO.FileGetResult fileGetResult, FileIO.SearchContext searchContext) {
                sum.incrementAndGet();
                if (sum.get() > maxNum) {
                    searchContext.cancel();
                }
                String seq = fileGetResult.key();
                // Re-reads each scanned row by key. Without concurrency the version counter must
                // match the scanned one, but a mismatch is only logged.
                FileIO.FileGetResult got = fileIO.get(seq);
                if (!concurrency) {
                    if (got == null || got.vcc() != fileGetResult.vcc()) {
                        log.error("error: " + fileGetResult.vcc() + "," + fileGetResult.filePath() + ", get: " + (got == null ? null : got.vcc()) + ", " + (got == null ? null : got.filePath()));
                    }
                }
                // A key seen twice is reported with 100 fresh reads and both versions, and the
                // scan continues without throwing.
                if (allMap.containsKey(seq)) {
                    FileIO.FileGetResult previous = allMap.get(seq);
                    for (int i = 0; i < 100; i++) {
                        got = fileIO.get(seq);
                        log.info(got == null ? null : got.toString());
                    }
                    log.info("duplicate " + seq + " > " + previous.vcc() + "," + previous.filePath() + ", after: " + fileGetResult.vcc() + ", " + fileGetResult.filePath());
                }
                allMap.put(seq, fileGetResult);

                if (print) {
                    Map map = JSONAccessor.impl().read(Util.utf8(fileGetResult.data()));
                    log.info(seq + " > " + JSONAccessor.impl().format(map));
                }
                // The parsed key is the whole key when testMergedFileIO is true, otherwise the
                // second ':'-separated part, so "x:17" gives 17. A non-numeric part makes
                // Long.valueOf throw NumberFormatException.
                if (!check.valid(key.get(), Long.valueOf(testMergedFileIO ? seq : seq.split(":")[1]), fileGetResult)) {
                    log.info("-------------------error start --------");
                    log.info(pre.get());
                    log.info(fileGetResult.filePath() + "," + seq + " > " + Util.utf8(fileGetResult.data()));
                    log.info("-------------------error end--------");
                    throw DBOpeException.from(key.get() + ", ERROR: " + seq);
                }
                // Updated only after the check passes, so the next row is compared with this one.
                key.set(Long.valueOf(testMergedFileIO ? seq : seq.split(":")[1]));
                pre.set(fileGetResult.filePath() + "," + seq + " > " + Util.utf8(fileGetResult.data()));
            }
        });
        log.info("search() : " + sum.get() + " , cost: " + Util.costTime(start));
        // count
        start = System.currentTimeMillis();
        // count() should equal the scanned total; a mismatch is logged as false rather than
        // thrown.
        int c = fileIO.count();
        log.info("count() : " + c + " , cost: " + Util.costTime(start));
        log.info("count() , search(), sum: " + sum.get() + " == " + c + ", " + (sum.get() == c));
        start = System.currentTimeMillis();
        int count = 0;
        // Deletes in batches of 100 from searchAfter, each batch starting after the last deleted
        // key (null for the first). It stops on an empty batch or once count exceeds a third of
        // the total. With 1,200,000 rows it stops at 400,100 deletions, after 4001 batches.
        if (sum.get() > 100_0000) {
            String deleteKey = null;
            do {
                List<FileIO.FileGetResult> list = fileIO.searchAfter(deleteKey, false, 100);
                if (Util.isEmpty(list)) {
                    break;
                }

                for (FileIO.FileGetResult fileGetResult : list) {
                    deleteKey = fileGetResult.key();
                    fileIO.delete(deleteKey);
                    // The set belongs to the caller and is shared by every search call of one
                    // pass, so get checks later can tell these removals apart.
                    deletedKeySet.add(deleteKey);
                    count++;
                }
            }
            while (count <= sum.get() / 3);
        }
        log.info("search sum: " + sum + ", delete: " + count + ", cost: " + Util.costTime(start));
        return sum.get();
    }


    /**
     * Runs one pass in a fixed order: scan, put dataCount rows, scan, delete, verify deletes,
     * scan, update live keys, scan, re-put deleted keys, scan, then range, ordering, pattern and
     * get checks. With concurrency false, it also demands that get reflect compareAndSet results;
     * with concurrency true those checks are skipped.
     */
    private static void doConcurrency(FileIO fileIO, int dataCount, int deleteCount, int updateCount, boolean printGet, boolean concurrency) throws InterruptedException {
        log.info("----------------------- doSerial (" + !concurrency + ") all start ---------");

        Set<String> searchAndDeletedKeySet = new HashSet<>();
        Set<String> initKeySet = new HashSet<>();
        int initCount = search(fileIO, false, new Check() {
            @Override
            public boolean valid(long key, long seq, FileIO.FileGetResult getResult) {
                initKeySet.add(getResult.key());
                // Returns true whenever concurrency is on or either limit is nonzero. Only a
                // serial pass with both limits zero requires consecutive keys, e.g. 41 followed by
                // 42.
                return concurrency || deleteCount > 0 || updateCount > 0 || (seq - key) == 1L;
            }
        }, concurrency, searchAndDeletedKeySet);
        log.info("existing data count: " + initCount);

        log.info("ok , begin put");

        // Keeps put results in put order; the random start key for the range checks is picked by
        // this order.
        Map<String, FileIO.FilePutResult> filePutResultMap = new LinkedHashMap<>();
        for (int i = 0; i < dataCount; i++) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("i", i);
            meta.put("name", "name(" + Util.formatTime(LocalDateTime.now()) + "):" + i);

            Map<String, Object> data = new HashMap<>();
            data.put("desc", "desc(" + Util.formatTime(LocalDateTime.now()) + "):" + i);
            // The store assigns the key; both meta and data carry the loop index and a timestamp.
            FileIO.FilePutResult putResult = fileIO.put(meta, Util.utf8(JSONAccessor.impl().format(data)));
            filePutResultMap.put(putResult.key(), putResult);
        }
        log.info("put completed: " + dataCount);

        Set<String> countAfterPutKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
            @Override
            public boolean valid(long key, long seq, FileIO.FileGetResult getResult) {
                countAfterPutKeySet.add(getResult.key());
                return concurrency || deleteCount > 0 || updateCount > 0 || (seq - key) == 1L;
            }
        }, concurrency, searchAndDeletedKeySet);

        Set<String> deletedKeySet = new HashSet<>();
        int delCount = 0;
        // Iterates a HashMap copy, so deletions follow hash order rather than put order. The
        // post-increment test breaks after deleteCount + 2 deletions, e.g. 2 when deleteCount is
        // 0, unless the keys run out first.
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();

            // A live key whose version counter is negative is treated as lost data before it is
            // deleted.
            if (fileIO.get(key).vcc() < 0) {
                throw DBOpeException.from("data is missing");
            }

            fileIO.delete(key);
            deletedKeySet.add(key);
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
            public boolean valid(long key, long seq, FileIO.FileGetResult getResult) {
                countAfterDeleteKeySet.add(getResult.key());
                // After deletions, keys only need to increase, since deleted keys leave gaps.
                return concurrency || deleteCount > 0 || updateCount > 0 || (seq - key) > 0;
            }
        }, concurrency, searchAndDeletedKeySet);

        Set<String> updateExistsSet = new HashSet<>();
        int updateExistCount = 0;

        AtomicInteger noopCount = new AtomicInteger();
        AtomicInteger compareAndSetCount = new AtomicInteger();

        // Updates keys not deleted in this pass. When next(0, 100) is divisible by 3 (33 of its 99
        // values), the update goes through compareAndSet; otherwise a plain put overwrites the
        // row.
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();
            if (!deletedKeySet.contains(key)) {
                FileIO.FileGetResult fileGetResult = fileIO.get(key);
                if (fileGetResult == null) {
                    throw DBOpeException.from("the key should exists???");
                }
                Map<String, Object> meta = new HashMap<>();
                meta.put("i", updateExistCount);
                meta.put("name", "update-name(" + Util.formatTime(LocalDateTime.now()) + "):" + updateExistCount);

                Map<String, Object> data = new HashMap<>();
                data.put("desc", "update-desc(" + Util.formatTime(LocalDateTime.now()) + "):" + updateExistCount);

                // The data records which key it overwrote, so updated rows can be told apart in
                // printed output.
                data.put("updated", key);

                int next = next(0, 100);
                if (next % 3 == 0) {
                    FileIO.CompareAndSetResult compareAndSetResult = fileIO.compareAndSet(key, new FileIO.CompareAndSet() {
                        @Override
                        public FileIO.Setter test(FileIO.FileGetResult fileGetResult, FileIO.Operator operator) {
                            // Rows whose version counter is divisible by 3 are left unchanged
                            // through noop. Others get a "compareAndSet" meta entry and keep their
                            // data.
                            if ((fileGetResult.vcc() % 3) == 0) {
                                noopCount.incrementAndGet();
                                return operator.noop();
                            }
                            Map<String, Object> map = fileGetResult.meta();
                            map.put("compareAndSet", "ok-" + next);
                            compareAndSetCount.incrementAndGet();
                            return operator.update().meta(map).data(fileGetResult.data());
                        }
                    });
                    // A noop skips the rest of the loop body, so it is neither added to
                    // updateExistsSet nor counted against updateCount.
                    if (compareAndSetResult.noop()) {
                        continue;
                    }
                    FileIO.FileGetResult gf = fileIO.get(key);
                    if (!concurrency) {
                        // Only when the stored version equals the version compareAndSet reported
                        // must the marker be present, so a later write by another caller is not
                        // reported as an error.
                        if (gf.vcc() == compareAndSetResult.updated().vcc()) {
                            if (!gf.meta().containsKey("compareAndSet")) {
                                throw DBOpeException.from("error");
                            }
                        }
                    }
                }
                else {
                    fileIO.put(key, meta, Util.utf8(JSONAccessor.impl().format(data)));
                }

                updateExistsSet.add(key);
                // Same post-increment limit as the delete loop: the loop stops after updateCount +
                // 2 counted updates.
                if (updateExistCount++ > updateCount) {
                    break;
                }
            }
        }
        log.info("updated-exists completed: " + updateExistCount + ", compareAndSet noop: " + noopCount.get() + ", compareAndSet updated: " + compareAndSetCount.get());

        Set<String> countAfterUpdateExistsKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
            @Override
            public boolean valid(long key, long seq, FileIO.FileGetResult getResult) {
                countAfterUpdateExistsKeySet.add(getResult.key());
                return true;
            }
        }, concurrency, searchAndDeletedKeySet);

        Set<String> updateDeletedSet = new HashSet<>();
        int updateDeletedCount = 0;
        // Writes new content under keys deleted in this pass, stopping after updateCount + 2
        // re-puts. These keys should be readable again in the get check.
        for (Map.Entry<String, FileIO.FilePutResult> entry : new HashMap<>(filePutResultMap).entrySet()) {
            String key = entry.getKey();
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
            if (updateDeletedCount++ > updateCount) {
                break;
            }
        }
        log.info("updated-deleted completed: " + updateDeletedCount + "/ " + updateDeletedSet.size());

        Set<String> countAfterUpdateDeletedKeySet = new HashSet<>();
        search(fileIO, false, new Check() {
            @Override
            public boolean valid(long key, long seq, FileIO.FileGetResult getResult) {
                countAfterUpdateDeletedKeySet.add(getResult.key());
                return true;
            }
        }, concurrency, searchAndDeletedKeySet);

        // start
        String start = null;
        // start becomes the key at position i in put order, e.g. i = 5 selects the sixth key put
        // in this call.
        int i = new Random().nextInt(filePutResultMap.size());
        int ic = 0;
        // If dataCount is 0, the random pick above throws before this loop runs, because nextInt
        // needs a positive bound.
        for (Map.Entry<String, FileIO.FilePutResult> entry : filePutResultMap.entrySet()) {
            if (ic++ >= i) {
                start = entry.getKey();
                break;
            }
        }
        // searchAfter

        LinkedHashMap<String, FileIO.FileGetResult> searchAfterMap = new LinkedHashMap<>();

        int searchAfterCount = 0;
        // Every returned key must sort strictly after start by String.compareTo. That is text
        // order, so "10" comes before "9".
        List<FileIO.FileGetResult> searchAfterList = fileIO.searchAfter(start, false, 100);
        for (FileIO.FileGetResult fileGetResult : searchAfterList) {
            String seq = fileGetResult.key();
            if (seq.compareTo(start) <= 0) {
                throw DBOpeException.from("searchAfter error: " + seq);
            }
            searchAfterCount++;
            searchAfterMap.put(seq, fileGetResult);
        }
        log.info("searchAfter( < " + start + ") completed, searchAfter count: " + searchAfterCount + "/ " + searchAfterMap.size());

        // searchBefore

        LinkedHashMap<String, FileIO.FileGetResult> searchBeforeMap = new LinkedHashMap<>();
        int searchBeforeCount = 0;
        // Keys here may equal start but must not sort after it.
        List<FileIO.FileGetResult> searchBeforeList = fileIO.searchBefore(start, false, 100);
        for (FileIO.FileGetResult fileGetResult : searchBeforeList) {
            String seq = fileGetResult.key();
            if (seq.compareTo(start) > 0) {
                throw DBOpeException.from("searchBefore error: " + seq + " > " + start);
            }
            searchBeforeCount++;
            searchBeforeMap.put(seq, fileGetResult);
        }
        log.info("searchBefore( > " + start + ") completed, searchBefore count: " + searchBeforeCount + "/ " + searchBeforeMap.size());

        // tail
        int tailCount = 0;
        LinkedHashMap<String, FileIO.FileGetResult> tailMap = new LinkedHashMap<>();
        AtomicReference<FileIO.FileGetResult> last = new AtomicReference<>();
        // The last 100 rows must come in non-increasing key order. The first row only seeds the
        // comparison, so 100 rows give a tail count of 99.
        List<FileIO.FileGetResult> tailList = fileIO.tail(100);
        for (FileIO.FileGetResult fileGetResult : tailList) {
            String seq = fileGetResult.key();
            if (tailMap.isEmpty()) {
                tailMap.put(seq, fileGetResult);
                last.set(fileGetResult);
                continue;
            }
            tailMap.put(seq, fileGetResult);
            if (seq.compareTo(last.get().key()) > 0) {
                throw DBOpeException.from("tail error: " + seq);
            }
            tailCount++;
            last.set(fileGetResult);
        }
        log.info("tail completed, tail count: " + tailCount);

        // top
        int topCount = 0;
        LinkedHashMap<String, FileIO.FileGetResult> topMap = new LinkedHashMap<>();
        last = new AtomicReference<>();
        // The first 100 rows must come in non-decreasing key order; the count excludes the first
        // row, as in the tail check.
        List<FileIO.FileGetResult> topList = fileIO.top(100);
        for (FileIO.FileGetResult fileGetResult : topList) {
            String key = fileGetResult.key();
            if (topMap.isEmpty()) {
                topMap.put(key, fileGetResult);
                last.set(fileGetResult);
                continue;
            }
            topMap.put(key, fileGetResult);
            if (key.compareTo(last.get().key()) < 0) {
                throw DBOpeException.from("top error: " + key);
            }
            topCount++;
            last.set(fileGetResult);
        }
        log.info("top completed, top count: " + topCount);

        // searchAfter, filtered by a key pattern
        log.info("to do search / regex ");
        int regexCount = 0;
        // matches() needs the whole key to fit: at least one character, a 7, at least one
        // character, an 8, then anything. So "1728" matches and "728" does not.
        Pattern pattern = Pattern.compile(".+7.+8.*");
        List<FileIO.FileGetResult> regexResultList = fileIO.searchAfter(start, false, 100, new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return pattern.matcher(s).matches();
            }
        });
        for (FileIO.FileGetResult fileGetResult : regexResultList) {
            String key = fileGetResult.key();
            // Re-applies the pattern to each returned key to confirm searchAfter honoured the
            // predicate.
            if (!pattern.matcher(key).matches()) {
                throw DBOpeException.from("error: " + key);
            }
            regexCount++;
        }
        log.info("search / regex completed, search / regex count: " + regexCount);

        log.info("to do get");
        int getCount = 0;

        // getCount counts keys that still read back, plus missing keys that search removed in its
        // bulk delete. So the uncounted keys should be those deleted in this pass and not re-put.
        for (String k : filePutResultMap.keySet()) {
            FileIO.FileGetResult fileGetResult = fileIO.get(k);
            if (fileGetResult == null) {
                if (searchAndDeletedKeySet.contains(k)) {
                    getCount++;
                }
                if (printGet) {
                    log.info("get, key deleted?: " + k);
                }
            }
            else {
                Map m = fileGetResult.meta();
                byte[] bytes = fileGetResult.data();
                try {
                    Map map = JSONAccessor.impl().read(Util.utf8(bytes));
                    if (printGet) {
                        log.info(k + " (" + fileGetResult.vcc() + ")> " + JSONAccessor.impl().format(map));
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // A row whose data is not valid JSON ends the loop, leaving getCount short of
                    // the keys not yet checked.
                    break;
                }
                getCount++;
            }
        }
        log.info("get completed, get count: " + getCount + "/ " + filePutResultMap.size() + "/ (deleted: " + ((filePutResultMap.size() - getCount) == (delCount - updateDeletedCount)) + ", " + (filePutResultMap.size() - getCount) + "==?" + (delCount - updateDeletedCount) + ")");
        // Evaluated only when the JVM runs with assertions enabled; otherwise the comparison is
        // just logged above.
        assert (filePutResultMap.size() - getCount == (delCount - updateDeletedCount));

        log.info("----------------------- doSerial all ok ---------");
    }
}
