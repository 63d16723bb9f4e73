/*
 * Discards a clock sync request that was never submitted, finishing cleanup even if the caller is
 * cancelled, and returns whether it succeeded.
 */
package com.bravavio.aiows.android.box.device.clock

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun cleanupUnsubmittedClockRequest(
    submitted: Boolean,
    clearPending: () -> Unit,
    discard: suspend () -> Unit,
    onFailure: () -> Unit
): Boolean {
    if (submitted) {
        return false
    }
    // NonCancellable lets clearPending and discard finish after cancellation; any Exception from
    // them calls onFailure.
    return withContext(NonCancellable) {
        try {
            clearPending()
            discard()
            true
        } catch (failure: Exception) {
            onFailure()
            false
        }
    }
}
