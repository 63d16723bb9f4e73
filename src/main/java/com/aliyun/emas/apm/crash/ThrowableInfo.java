/*
 * Turns a Throwable and its chain of causes into a tree of immutable ThrowableInfo nodes, passing
 * each stack trace through the given filter. The cause chain is pushed onto a stack and then
 * popped innermost first. Each node can then link to its already-built cause. The outermost node
 * is returned, or null for a null throwable.
 */
package com.aliyun.emas.apm.crash;

import java.util.Stack;

public class ThrowableInfo {
    public final String message;
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableInfo cause;

    private ThrowableInfo(String message, String className, StackTraceElement[] stackTrace, ThrowableInfo cause) {
        this.message = message;
        this.className = className;
        this.stackTrace = stackTrace;
        this.cause = cause;
    }

    /**
     * Example: A caused by B gives stack [A, B]; popping B builds info(B, null), then popping A
     * builds info(A, cause = info(B)), which is returned.
     */
    public static ThrowableInfo fromThrowable(Throwable throwable, StackTraceFilter stackTraceFilter) {
        Stack<Throwable> nestedThrowableStack = new Stack<>();
        while (throwable != null)

        {
            nestedThrowableStack.push(throwable);
            throwable = throwable.getCause();
        }
        ThrowableInfo currThrowable = null;
        while (!nestedThrowableStack.isEmpty())

        {
            throwable = nestedThrowableStack.pop();
            currThrowable = new ThrowableInfo(
                    throwable.getLocalizedMessage(),
                    throwable.getClass().getName(),
                    stackTraceFilter.filter(throwable.getStackTrace()),
                    currThrowable
            );
        }
        return currThrowable;
    }
}
