/*
 * Pairs one captured stack trace, held as the array reference passed in, with a counter that
 * starts at one and grows by one on each incrementCount.
 */
package com.aliyun.emas.apm.crash.internal.lag;

public class LagStackInfo {

    private final StackTraceElement[] stack;

    private int count = 1;

    public LagStackInfo(StackTraceElement[] stack) {
        this.stack = stack;
    }

    public int getCount() {
        return count;
    }

    public StackTraceElement[] getStack() {
        return stack;
    }

    public void incrementCount() {
        count++;
    }
}
