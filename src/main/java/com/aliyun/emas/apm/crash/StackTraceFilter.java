package com.aliyun.emas.apm.crash;

/***
 * Interface for an Object filter to filter/modify a stack trace.
 */
public interface StackTraceFilter {

    /**
     * Filters/Modifies the stack trace.
     *
     * @param elements The original stack trace
     * @return The modified stack trace.
     */
    StackTraceElement[] filter(StackTraceElement[] elements);
}
