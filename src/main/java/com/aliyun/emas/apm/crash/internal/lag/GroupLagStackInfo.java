/*
 * A mutable bean holding a count, a stack trace array, and a list of further GroupLagStackInfo
 * nodes, so groups can nest recursively. Nothing here fills or checks the fields, and each one
 * starts as zero or null until a setter runs.
 */
package com.aliyun.emas.apm.crash.internal.lag;

import java.util.List;

public class GroupLagStackInfo {

    private int count;

    private StackTraceElement[] sameStackTraceElements;

    /**
     * Declared as a raw List. The getter and setter handle it only as List<GroupLagStackInfo>.
     */
    private List differentStacks;

    public int getCount() {
        return count;
    }

    public List<GroupLagStackInfo> getDifferentStack() {
        return differentStacks;
    }

    public StackTraceElement[] getSameStackTraceElements() {
        return sameStackTraceElements;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDifferentStacks(List<GroupLagStackInfo> differentStacks) {
        this.differentStacks = differentStacks;
    }

    public void setSameStackTraceElements(StackTraceElement[] sameStackTraceElements) {
        this.sameStackTraceElements = sameStackTraceElements;
    }
}
