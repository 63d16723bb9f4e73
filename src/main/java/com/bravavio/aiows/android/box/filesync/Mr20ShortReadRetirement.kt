/*
 * Retires a short-read prefix before a retry, in a non-cancellable context so that cancellation
 * cannot skip the retirement.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

data class Mr20ShortReadRetirement(
    val retryReserved: Boolean,
    val zero: RecordingResumePoint,
)

internal suspend fun retireMr20ShortReadBeforeRetry(
    session: RecordingSink.Session,
    snapshot: suspend () -> Unit = {},
    reserve: suspend () -> Boolean
): Mr20ShortReadRetirement = withContext(NonCancellable) {
    var reserved = false
    var failure: Throwable? = null
    // Failures from reserve and snapshot are held so that retirement still runs. A snapshot
    // failure replaces a reserve failure, and a null retirement throws instead of either.
    try {
        reserved = reserve()
    } catch (t: Throwable) {
        failure = t
    }
    try {
        snapshot()
    } catch (t: Throwable) {
        failure = t
    }
    // The prefix is retired even when reserve or snapshot failed; their failure is rethrown afterwards.
    val retired = session.retireShortReadPrefix()
        ?: error("short read prefix retirement failed")
    failure?.let { throw it }
    Mr20ShortReadRetirement(reserved, retired)
}
