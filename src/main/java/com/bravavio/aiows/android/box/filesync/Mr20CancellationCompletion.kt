/*
 * Always releases the session before any cancellation waiter is told whether settlement was
 * confirmed.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

internal fun completeMr20CancellationAfterRelease(
    cancelResult: CompletableDeferred<Boolean>,
    cancellationRequested: () -> Boolean,
    settlementConfirmed: Boolean,
    releaseSession: () -> Unit,
) {
    releaseSession()

    // Without a cancellation request, cancelResult stays incomplete.
    if (cancellationRequested()) {
        cancelResult.complete(settlementConfirmed)
    }
}
