package com.teldatro.kernel.shared;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the kernel library's Util: only the helpers that the built code calls.
 */
public final class Util {

    public static final Logger log = LoggerFactory.getLogger("com.teldatro.kernel.shared");

    private Util() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Collection<?> value) {
        return !isEmpty(value);
    }

    /**
     * Null-safe compare: null sorts before any value, two nulls are equal.
     */
    public static <T extends Comparable<T>> int compare2(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static <T> T convert2Self(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static RuntimeException convert2RuntimeException(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static ThreadFactory newThreadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
