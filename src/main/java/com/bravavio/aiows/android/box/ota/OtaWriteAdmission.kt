/*
 * Retries a non-blocking write until it is accepted, an abort is requested, or the time budget
 * runs out. Each pass checks coroutine cancellation, then abort, then the deadline, and only then
 * tries the write, so an abort wins over a timeout.
 */
package com.bravavio.aiows.android.box.ota

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal object OtaWriteAdmission {

    enum class Result { ACCEPTED, TIMED_OUT, ABORTED }

    suspend fun await(
        write: () -> Boolean,
        shouldAbort: () -> Boolean,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        retryMs: Long = DEFAULT_RETRY_MS,
        nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
        waitMs: suspend (Long) -> Unit = { delay(it) },
    ): Result {
        require(timeoutMs > 0L && retryMs > 0L)
        val startedAt = nowMs()
        while (true) {
            coroutineContext.ensureActive()
            if (shouldAbort()) return Result.ABORTED
            val elapsed = nowMs() - startedAt
            val remaining = timeoutMs - elapsed
            if (remaining <= 0L) return Result.TIMED_OUT
            if (write()) return Result.ACCEPTED
            // The wait is capped at the time left, so the deadline is not overshot. For example,
            // with a 2000 ms timeout and 1990 ms elapsed, it sleeps 10 ms instead of 20, and the
            // next pass returns TIMED_OUT.
            waitMs(minOf(retryMs, remaining))
        }
    }

    private const val DEFAULT_TIMEOUT_MS = 2_000L
    private const val DEFAULT_RETRY_MS = 20L
}
