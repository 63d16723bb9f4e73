/*
 * Suspends until isBusy returns false, checking once at the start and again on each emission of
 * changes, and returns false if the timeout passes first.
 */
package com.bravavio.aiows.android.box.device

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

suspend fun awaitMr20FilePageControlIdle(
    changes: Flow<*>,
    isCurrent: () -> Boolean,
    isBusy: () -> Boolean,
    timeoutMillis: Long = 30_000L,
): Boolean {
    return withTimeoutOrNull(timeoutMillis) {
        // Check the state once right away, then again on every change.
        flow {
            emit(Unit)
            emitAll(changes.map { Unit })
        }.first {
            if (!isCurrent()) {
                // This escapes first and the timeout block, so the caller gets the cancellation
                // rather than false.
                throw CancellationException("MR20 file page no longer owns its read")
            }
            !isBusy()
        }
        true
    } ?: false
}
