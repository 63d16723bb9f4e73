/*
 * Builds request ids from a per-process random session prefix, the wall-clock millis, a cycling
 * counter and a random suffix. The counter is advanced lock-free so concurrent callers get
 * distinct values within a cycle.
 */
package com.alibaba.sdk.android.networkmonitor;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ID generation utility
 */
public abstract class IdGenerator {

    public static AtomicInteger idCounter = new AtomicInteger(1000);
    public static String sessionId = randomString(8);

    public static int nextId() {
        int prev = idCounter.get();
        int next = 0;
        // The compare-and-set retries until no other thread changed the counter in between. Values
        // run 1001 to 9001; when the previous value exceeds 9000 the next is 1000, so ids repeat
        // after about 8000 calls.
        while (!idCounter.compareAndSet(prev, (next = (prev > 9000 ? 1000 : prev + 1)))) {
            prev = idCounter.get();
        }
        return next;
    }

    /**
     * Draws each character from the 62 letters and digits, using a new Random per call.
     */
    public static String randomString(int length) {
        Random random = new Random();
        char[] buffer = new char[length];
        String source = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < length; i++) {
            buffer[i] = source.charAt(random.nextInt(source.length()));
        }
        return new String(buffer);
    }

    /**
     * The parts are concatenated with no separators, e.g. prefix, millis, 1001 and a 5-char
     * suffix. The capacity 32 is only an initial size and the builder grows if needed.
     */
    public static String buildId(String sessionId, long timestamp, int nextId) {
        StringBuilder builder = new StringBuilder(32);
        builder.append(sessionId);
        builder.append(timestamp);
        builder.append(nextId);
        builder.append(randomString(5));
        return builder.toString();
    }

    public static String generateId() {
        return buildId(sessionId, System.currentTimeMillis(), nextId());
    }
}
