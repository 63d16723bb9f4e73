/*
 * Moves the outcome of a Guava ListenableFuture into a suspended coroutine, one outcome per run
 * call.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * 把 future 的结果或异常交给等待中的协程；future 被取消时同时取消协程。
 */
private class AccountSwitchAwaitRunnable(
    private val cancellableContinuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<*>,
) : Runnable {
    override fun run() {
        try {
            // Future.get blocks the calling thread if the future is not yet done; its value, which
            // may be null, resumes the coroutine.
            cancellableContinuation.resume(future.get())
        } catch (e: Throwable) {
            // Unwraps a wrapper such as ExecutionException so the coroutine sees the real failure;
            // an exception with no cause is passed as it is.
            val cause = e.cause ?: e
            // The check is on e, not the cause, because Future.get throws CancellationException
            // itself when the future was cancelled.
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWithException(cause)
            }
        }
    }
}
