/*
 * Runs an end-to-end check of a key-value engine from a main method. It opens an engine with small
 * buffer settings and registers it, then runs single-threaded checks of put, get, append, exists,
 * compareAndSet, search, ordered reads, delete and count. Two multi-threaded phases follow. The
 * linearizability phase records timed operations on a few keys and replays each key's history
 * against a model by backtracking search; the consistency phase runs mixed writes on fifty keys,
 * then cross-checks search against get. Every check throws IllegalStateException, so the first
 * failure ends the run before the engine is closed.
 */
package com.teldatro.module.shared.jdk21.test.lsm;

import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LemonEngineKeyApiTest {

    /**
     * Throws instead of using the assert keyword, so checks run even when the JVM has assertions
     * disabled.
     */
    private static void assertTrue(boolean cond, String msg) {
        if (!cond) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * All phases share one engine, so keys left by earlier phases are still present later; the
     * lin_ and cc_ prefixes keep the concurrent phases' keys apart from the basic keys.
     */
    public static void main(String[] args) throws Exception {
        long startAll = System.currentTimeMillis();
        // The millisecond suffix gives each run a fresh store location.
        var filePath = "D:\\iohub\\test\\lemon-key-api-" + System.currentTimeMillis();
        var conf = new DefaultLemonEngine.Conf();
        conf.setMemoryBufferSizeMb(200L);
        conf.setSparseIfMinCount(10_000);
        conf.setWalBufferSizeMb(1);
        conf.setWalDiskSizeMb(3L);

        LemonEngine engine = new DefaultLemonEngine(filePath, conf);
        LemonEngine.mgr().add("lemon-test", engine);

        // The writer is flushed but not closed, because closing an OutputStreamWriter also closes
        // the wrapped System.out.
        var out2 = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
        engine.pretty(out2);
        out2.flush();

        System.out.println("[TEST] basic put/get/update/append/exists/cas/search/order/delete/count");
        long start = System.currentTimeMillis();
        var r1 = engine.put("k1", Map.of("v", "cn-" + Util.formatTime(LocalDateTime.now())));
        assertTrue(r1.created(), "k1 should be created");
        var g1 = engine.get("k1");
        assertTrue(g1.exists(), "k1 should exist");
        assertTrue("k1".equals(g1.key()), "k1 key mismatch");
        var r2 = engine.put("k1", Map.of("v", "v2"));
        assertTrue(r2.updated(), "k1 should be updated");
        // The vcc reported by the update must equal the one a later get sees for the same key.
        assertTrue(engine.get("k1").vcc() == r2.vcc(), "vcc mismatch after update");

        var r3 = engine.append("k2", Map.of("v", "append"));
        assertTrue(r3.created(), "k2 should be created by append");
        assertTrue(engine.exists("k1"), "k1 should exist");
        assertTrue(!engine.exists("k3"), "k3 should not exist");

        // The callback chooses an update with new data and passes true to thenGet; the assertions
        // below read the new value back through cas.get().
        var cas = engine.compareAndSet("k1", (get, op) -> {
            return op.update().data(Map.of("v", "cas")).thenGet(true);
        });
        assertTrue(cas.updated().updated(), "cas should update");
        assertTrue("cas".equals(cas.get().get("v", String.class)), "cas value mismatch");

        var casNoop = engine.compareAndSet("k1", (get, op) -> op.noop());
        assertTrue(casNoop.noop(), "cas should noop");

        var casDel = engine.compareAndSet("k2", (get, op) -> op.delete());
        assertTrue(casDel.deleted().deleted(), "cas delete should delete");
        assertTrue(!engine.exists("k2"), "k2 should be deleted by cas");

        // Only the created flag is checked here; the stored value after appending to an existing
        // key is not inspected.
        var r4 = engine.append("k1", Map.of("v", "append-on-exists"));
        assertTrue(!r4.created(), "append on existing should not create");

        // The ten keys k10_0 to k10_9 sort after "k1" as strings, because a shorter equal prefix
        // sorts first, so the ordered reads below have enough entries.
        for (int i = 0; i < 10; i++) {
            engine.put("k10_" + i, Map.of("v", i));
        }

        var keys = new ArrayList<String>();
        var dupCheck = new HashSet<String>();
        // The callback fails on the first key it sees twice, so any duplicate produced by the scan
        // stops the test.
        engine.search((gr, ctx) -> {
            keys.add(gr.key());
            assertTrue(!dupCheck.contains(gr.key()), "duplicate key in search: " + gr.key());
            dupCheck.add(gr.key());
        });
        assertTrue(keys.contains("k1"), "search should contain k1");
        assertTrue(!keys.contains("k2"), "search should not contain deleted k2");
        System.out.println("[TEST] search size=" + keys.size());

        // With true as the inclusive flag, every returned key must compare at or above "k1"; with
        // k1 and the ten k10_ keys live, up to ten results fit under the limit.
        var after = engine.searchAfter("k1", true, 10);
        assertTrue(!after.isEmpty(), "searchAfter should return results");
        assertTrue(after.stream().allMatch(r -> r.key().compareTo("k1") >= 0), "searchAfter inclusive order error");
        System.out.println("[TEST] searchAfter(k1, inclusive, 10) size=" + after.size()
                + ", first=" + after.get(0).key() + ", last=" + after.get(after.size() - 1).key());

        var before = engine.searchBefore("k10_5", true, 10);
        assertTrue(!before.isEmpty(), "searchBefore should return results");
        assertTrue(before.stream().allMatch(r -> r.key().compareTo("k10_5") <= 0), "searchBefore inclusive order error");
        System.out.println("[TEST] searchBefore(k10_5, inclusive, 10) size=" + before.size()
                + ", first=" + before.get(0).key() + ", last=" + before.get(before.size() - 1).key());

        // Only size and sort direction are checked, via the helpers that compare against a sorted
        // copy of the keys.
        var top = engine.top(5);
        assertTrue(top.size() == 5, "top should return 5");
        assertTrue(isSortedAsc(top), "top should be ascending");
        System.out.println("[TEST] top(5) first=" + top.get(0).key() + ", last=" + top.get(top.size() - 1).key());

        var tail = engine.tail(5);
        assertTrue(tail.size() == 5, "tail should return 5");
        assertTrue(isSortedDesc(tail), "tail should be descending");
        System.out.println("[TEST] tail(5) first=" + tail.get(0).key() + ", last=" + tail.get(tail.size() - 1).key());

        var dr = engine.delete("k1");
        assertTrue(dr.deleted(), "k1 should be deleted");
        assertTrue(!engine.exists("k1"), "k1 should not exist after delete");

        // k2 was removed by the CAS delete and k1 just above, leaving the ten k10_ keys, so the
        // count must be at least 5.
        var count = engine.count();
        assertTrue(count >= 5, "count should be >= 5 (k10_* exists)");

        System.out.println("[TEST] basic ok, costMs=" + (System.currentTimeMillis() - start));

        System.out.println("[TEST] compareAndSet missing-key should throw");
        start = System.currentTimeMillis();
        verifyCompareAndSetMissingThrows(engine);
        System.out.println("[TEST] compareAndSet missing-key ok, costMs=" + (System.currentTimeMillis() - start));

        System.out.println("[TEST] linearizability (multi-key CRUD + CAS)");
        start = System.currentTimeMillis();
        runLinearizabilityTest(engine);
        System.out.println("[TEST] linearizability ok, costMs=" + (System.currentTimeMillis() - start));

        System.out.println("[TEST] concurrency consistency");
        start = System.currentTimeMillis();
        runConcurrencyConsistency(engine);
        System.out.println("[TEST] concurrency ok, costMs=" + (System.currentTimeMillis() - start));

        engine.close();
        System.out.println("[ALL] ok, totalMs=" + (System.currentTimeMillis() - startAll));
    }

    /**
     * Runs six workers of 200 operations each over the keys cc_0 to cc_49, then checks that search
     * and get agree on which of those keys exist. The result of each write is not compared with a
     * model here.
     */
    private static void runConcurrencyConsistency(LemonEngine engine) throws Exception {
        int threads = 6;
        int opsPerThread = 200;
        String prefix = "cc_";

        var pool = Executors.newFixedThreadPool(threads);
        var start = new CountDownLatch(1);
        var done = new CountDownLatch(threads);
        var errors = new AtomicInteger();
        var casMissing = new AtomicInteger();
        var casCalls = new AtomicInteger();
        var casUpdates = new AtomicInteger();
        var puts = new AtomicInteger();
        var deletes = new AtomicInteger();
        var errorList = new ConcurrentLinkedQueue<Throwable>();

        for (int t = 0; t < threads; t++) {
            int threadId = t;
            // All workers block on the start latch, so they begin their loops together and overlap
            // as much as possible.
            pool.submit(() -> {
                try {
                    start.await();
                    for (int i = 0; i < opsPerThread; i++) {
                        // Each worker touches every key four times (200 / 50). The choice rotates
                        // with threadId + i, so thread 1 at i = 0 picks 1 (delete), at i = 1 picks
                        // 2 (CAS) and at i = 2 picks 0 (put).
                        String key = prefix + (i % 50);
                        int choice = (threadId + i) % 3;
                        if (choice == 0) {
                            engine.put(key, Map.of("v", threadId + "-" + i));
                            puts.incrementAndGet();
                        } else if (choice == 1) {
                            engine.delete(key);
                            deletes.incrementAndGet();
                        } else {
                            int iteration = i;
                            try {
                                casCalls.incrementAndGet();
                                // The callback updates only when it sees an existing value and
                                // otherwise returns noop.
                                engine.compareAndSet(key, (get, op) -> {
                                    if (get != null && get.exists()) {
                                        casUpdates.incrementAndGet();
                                        return op.update().data(Map.of("v", "cas-" + threadId + "-" + iteration));
                                    }
                                    return op.noop();
                                });
                            } catch (DBOpeException ex) {
                                if (!String.valueOf(ex.getMessage()).contains("key does not exist")) {
                                    throw ex;
                                }
                                casMissing.incrementAndGet();
                            }
                        }
                    }
                } catch (Exception e) {
                    // An error stops only this worker's remaining operations; it is reported after
                    // all workers finish.
                    errors.incrementAndGet();
                    errorList.add(e);
                } finally {
                    done.countDown();
                }
            });
        }

        start.countDown();
        // Waits at most 60 seconds; shutdownNow then interrupts any worker still running before a
        // timeout is reported.
        boolean completed = done.await(60, TimeUnit.SECONDS);
        pool.shutdownNow();
        if (!completed) {
            throw new IllegalStateException("concurrency test timeout");
        }
        if (!errorList.isEmpty()) {
            // Only the first recorded error is attached as suppressed; the message carries the
            // total error count.
            var first = errorList.peek();
            var ex = new IllegalStateException("concurrency errors: " + errors.get()
                    + ", first: " + first.getClass().getName() + ": " + first.getMessage());
            ex.addSuppressed(first);
            throw ex;
        }

        // The first direction: every cc_ key found by search must also be visible through get.
        var found = new HashSet<String>();
        engine.search((gr, ctx) -> {
            if (gr.key().startsWith(prefix)) {
                found.add(gr.key());
            }
        });
        for (var k : found) {
            var gr = engine.get(k);
            assertTrue(gr != null && gr.exists(), "search/get mismatch: " + k);
        }
        // The reverse direction: every cc_ key that get reports as existing must also have
        // appeared in the search.
        for (int i = 0; i < 50; i++) {
            var k = prefix + i;
            var gr = engine.get(k);
            if (gr != null && gr.exists()) {
                assertTrue(found.contains(k), "get/search mismatch: " + k);
            }
        }

        System.out.println("[TEST] concurrency stats: puts=" + puts.get()
                + ", deletes=" + deletes.get()
                + ", casCalls=" + casCalls.get()
                + ", casUpdates=" + casUpdates.get()
                + ", casMissing=" + casMissing.get()
                + ", searchFound=" + found.size());
    }

    /**
     * Records one operation for the linearizability check: its key, type, start and end nanoTime,
     * the value written and the engine's reported result. The checker treats threw as the outcome
     * whenever it is set.
     */
    private static class Op {
        final long id;
        final String key;
        OpType type;
        long startNs;
        long endNs;
        String value;
        boolean putCreated;
        boolean putUpdated;
        boolean delDeleted;
        boolean getExists;
        String getValue;
        boolean casUpdated;
        boolean threw;
        String exceptionMsg;

        Op(long id, String key) {
            this.id = id;
            this.key = key;
        }

        String resultSummary() {
            if (threw) {
                return "THREW(" + exceptionMsg + ")";
            }
            if (type == OpType.PUT) {
                return "created=" + putCreated + ",updated=" + putUpdated;
            }
            if (type == OpType.DELETE) {
                return "deleted=" + delDeleted;
            }
            if (type == OpType.GET) {
                return "exists=" + getExists + ",value=" + getValue;
            }
            if (type == OpType.CAS) {
                return "updated=" + casUpdated;
            }
            return "n/a";
        }
    }

    private enum OpType {
        PUT, GET, DELETE, CAS
    }

    /**
     * Model of a single key's state during replay; copy() gives each branch of the backtracking
     * search its own state.
     */
    private static class ModelState {
        boolean exists;
        String value;

        ModelState copy() {
            var s = new ModelState();
            s.exists = this.exists;
            s.value = this.value;
            return s;
        }
    }

    /**
     * Three workers each issue 25 random operations on the four keys lin_0 to lin_3 and record
     * every call as an Op with start and end times. Each key's history is then checked for an
     * order that respects real time and the model rules in applyOp.
     */
    private static void runLinearizabilityTest(LemonEngine engine) throws Exception {
        int threads = 3;
        int opsPerThread = 25;
        int keyCount = 4;
        String prefix = "lin_";

        var pool = Executors.newFixedThreadPool(threads);
        var start = new CountDownLatch(1);
        var done = new CountDownLatch(threads);
        var ops = Collections.synchronizedList(new ArrayList<Op>());
        var opSeq = new AtomicLong();
        var errorList = new ConcurrentLinkedQueue<Throwable>();

        for (int t = 0; t < threads; t++) {
            int threadId = t;
            pool.submit(() -> {
                // A fixed seed per thread makes each thread's key and operation sequence repeat
                // between runs, though the interleaving between threads still varies.
                var rnd = new Random(1000 + threadId);
                try {
                    start.await();
                    for (int i = 0; i < opsPerThread; i++) {
                        String key = prefix + rnd.nextInt(keyCount);
                        // The pick ranges give about 30% put, 25% get, 20% delete and 25% CAS.
                        int pick = rnd.nextInt(100);
                        // The ids come from a shared counter and are used only for the failure
                        // dump; ordering uses the start and end times.
                        var o = new Op(opSeq.incrementAndGet(), key);
                        o.startNs = System.nanoTime();
                        try {
                            if (pick < 30) {
                                o.type = OpType.PUT;
                                o.value = "p-" + threadId + "-" + i;
                                var pr = engine.put(key, Map.of("v", o.value));
                                o.putCreated = pr.created();
                                o.putUpdated = pr.updated();
                            } else if (pick < 55) {
                                o.type = OpType.GET;
                                var gr = engine.get(key);
                                if (gr != null && gr.exists()) {
                                    o.getExists = true;
                                    var v = gr.value().get("v");
                                    o.getValue = v == null ? null : String.valueOf(v);
                                } else {
                                    o.getExists = false;
                                }
                            } else if (pick < 75) {
                                o.type = OpType.DELETE;
                                var dr = engine.delete(key);
                                o.delDeleted = dr.deleted();
                            } else {
                                o.type = OpType.CAS;
                                // The value is set before the call, so the callback writes the
                                // same string that the model later expects to read back.
                                o.value = "c-" + threadId + "-" + i;
                                var cr = engine.compareAndSet(key, (get, op) -> {
                                    if (get != null && get.exists()) {
                                        return op.update().data(Map.of("v", o.value));
                                    }
                                    return op.noop();
                                });
                                // The null check covers a CAS whose callback chose noop and so
                                // reported no update result.
                                o.casUpdated = (cr.updated() != null) && cr.updated().updated();
                            }
                        } catch (Exception e) {
                            o.threw = true;
                            o.exceptionMsg = e.getMessage();
                            if (!(e instanceof DBOpeException)) {
                                errorList.add(e);
                            }
                        } finally {
                            // Runs in finally, so every attempted operation is logged, including
                            // failed ones, with its end time.
                            o.endNs = System.nanoTime();
                            ops.add(o);
                        }
                    }
                } catch (Exception e) {
                    errorList.add(e);
                } finally {
                    done.countDown();
                }
            });
        }

        start.countDown();
        boolean completed = done.await(60, TimeUnit.SECONDS);
        pool.shutdownNow();
        if (!completed) {
            throw new IllegalStateException("linearizability test timeout");
        }
        if (!errorList.isEmpty()) {
            var first = errorList.peek();
            var ex = new IllegalStateException("linearizability worker error: "
                    + first.getClass().getName() + ": " + first.getMessage());
            ex.addSuppressed(first);
            throw ex;
        }

        // Keys are checked separately because the model treats each key as its own independent
        // register.
        var byKey = new HashMap<String, List<Op>>();
        for (var op : ops) {
            byKey.computeIfAbsent(op.key, k -> new ArrayList<>()).add(op);
        }

        int checkedKeys = 0;
        int checkedOps = 0;
        for (var entry : byKey.entrySet()) {
            var key = entry.getKey();
            var list = entry.getValue();
            checkedKeys++;
            checkedOps += list.size();
            boolean ok = checkLinearizableForKey(list);
            if (!ok) {
                dumpOpsForKey(key, list);
                throw new IllegalStateException("linearizability failed for key: " + key);
            }
        }
        System.out.println("[TEST] linearizability stats: keys=" + checkedKeys + ", ops=" + checkedOps);
    }

    private static boolean checkLinearizableForKey(List<Op> ops) {
        var remaining = new ArrayList<>(ops);
        var state = new ModelState();
        return backtrackLinearize(remaining, state);
    }

    /**
     * Searches depth-first for a legal sequential order. At each step it tries only operations
     * that no remaining operation finished before, so real-time order is respected. If some
     * candidate fits the model state and the rest can then be ordered, the whole history is
     * accepted.
     */
    private static boolean backtrackLinearize(List<Op> remaining, ModelState state) {
        if (remaining.isEmpty()) {
            return true;
        }
        var candidates = new ArrayList<Op>();
        for (Op op : remaining) {
            boolean hasPredecessor = false;
            for (Op other : remaining) {
                // An operation with some other remaining operation whose end is at or before its
                // start cannot come next, so it is not a candidate.
                if (other != op && other.endNs <= op.startNs) {
                    hasPredecessor = true;
                    break;
                }
            }
            if (!hasPredecessor) {
                candidates.add(op);
            }
        }

        for (Op op : candidates) {
            // Each candidate is applied to a fresh copy, so a rejected branch leaves the caller's
            // state unchanged.
            var next = state.copy();
            if (applyOp(op, next)) {
                remaining.remove(op);
                if (backtrackLinearize(remaining, next)) {
                    return true;
                }
                // Putting the operation back restores the remaining list before the next candidate
                // is tried; only the order of the list changes.
                remaining.add(op);
            }
        }
        return false;
    }

    /**
     * Applies one recorded operation to the model and returns false when its observed result
     * cannot happen in that state. On an existing key a delete must report deleted, and a CAS must
     * report an update; on a missing key a CAS must have thrown "key does not exist". A thrown
     * put, get or delete cannot be placed anywhere.
     */
    private static boolean applyOp(Op op, ModelState state) {
        if (op.type == OpType.PUT) {
            if (op.threw) {
                return false;
            }
            state.exists = true;
            state.value = op.value;
            return true;
        }
        if (op.type == OpType.DELETE) {
            if (op.threw) {
                return false;
            }
            // A delete that reports deleted removes the key; one that reports nothing is legal
            // only while the model key is already absent.
            if (op.delDeleted) {
                state.exists = false;
                state.value = null;
            } else if (state.exists) {
                return false;
            }
            return true;
        }
        if (op.type == OpType.GET) {
            if (op.threw) {
                return false;
            }
            // Existence must match, and the value must also match while the key exists. For
            // example, after put "p-0-3", a get reporting "p-1-2" is rejected in that position.
            if (op.getExists != state.exists) {
                return false;
            }
            if (state.exists && !safeEquals(op.getValue, state.value)) {
                return false;
            }
            return true;
        }
        if (op.type == OpType.CAS) {
            if (state.exists) {
                if (op.threw) {
                    return false;
                }
                if (!op.casUpdated) {
                    return false;
                }
                state.exists = true;
                state.value = op.value;
                return true;
            }
            if (!op.threw) {
                return false;
            }
            return op.exceptionMsg != null && op.exceptionMsg.contains("key does not exist");
        }
        return false;
    }

    /**
     * Null-aware equality: two nulls are equal, and a single null is unequal to any string.
     */
    private static boolean safeEquals(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Sorts the given list in place by start time, so the printed history reads in the order the
     * calls began.
     */
    private static void dumpOpsForKey(String key, List<Op> ops) {
        System.out.println("[FAIL] linearizability dump for key=" + key + ", ops=" + ops.size());
        ops.sort((a, b) -> Long.compare(a.startNs, b.startNs));
        for (Op op : ops) {
            System.out.println("  op#" + op.id + " [" + op.type + "] start=" + op.startNs + " end=" + op.endNs
                    + " val=" + op.value + " result=" + op.resultSummary());
        }
    }

    /**
     * The list counts as ascending when its keys equal a naturally sorted copy; an empty or
     * one-element list always passes.
     */
    private static boolean isSortedAsc(List<LemonEngine.GetResult> list) {
        var keys = list.stream().map(LemonEngine.GetResult::key).toList();
        var sorted = new ArrayList<>(keys);
        sorted.sort(Comparator.naturalOrder());
        return keys.equals(sorted);
    }

    private static boolean isSortedDesc(List<LemonEngine.GetResult> list) {
        var keys = list.stream().map(LemonEngine.GetResult::key).toList();
        var sorted = new ArrayList<>(keys);
        sorted.sort(Comparator.reverseOrder());
        return keys.equals(sorted);
    }

    /**
     * The timestamped key is expected to be absent. The call must throw DBOpeException with "key
     * does not exist"; any other message is rethrown, and returning normally fails the final
     * check.
     */
    private static void verifyCompareAndSetMissingThrows(LemonEngine engine) {
        String missingKey = "missing_cas_" + System.currentTimeMillis();
        boolean threw = false;
        try {
            engine.compareAndSet(missingKey, (get, op) -> op.noop());
        } catch (DBOpeException ex) {
            if (!String.valueOf(ex.getMessage()).contains("key does not exist")) {
                throw ex;
            }
            threw = true;
        }
        assertTrue(threw, "compareAndSet should throw when key does not exist");
    }
}
