/*
 * Bridges a Guava ListenableFuture to a suspended coroutine. run resumes the continuation with the
 * future's value, cancels it if the future was cancelled, or resumes it with the failure.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class FutureAwaitListener(
    private val cancellableContinuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            cancellableContinuation.resume(future.get())
        } catch (t: Throwable) {
            // get wraps task failures in ExecutionException, so the cause is unwrapped, and an
            // exception without a cause is passed as is.
            val cause = t.cause ?: t
            if (t is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWithException(cause)
            }
        }
    }
}
