/*
 * Resumes a suspended coroutine with a future's outcome: its value, its unwrapped failure, or
 * cancellation of the continuation.
 */
package com.bravavio.aiows.android.upload

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class FutureResumeRunnable<T>(
    private val continuation: CancellableContinuation<T>,
    private val future: ListenableFuture<T>,
) : Runnable {
    override fun run() {
        runCatching { continuation.resume(future.get()) }
            .onFailure { error ->
                val cause = error.cause ?: error
                // A failed future's get throws an ExecutionException wrapping the real error, so
                // cause unwraps it; a cancelled future throws CancellationException, which cancels
                // the continuation.
                if (error is CancellationException) {
                    continuation.cancel(cause)
                } else {
                    continuation.resumeWithException(cause)
                }
            }
    }
}
