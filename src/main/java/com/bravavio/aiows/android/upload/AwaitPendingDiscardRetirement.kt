package com.bravavio.aiows.android.upload

import kotlinx.coroutines.Deferred

/**
 * Waits until the retired upload work has completed, then reports true.
 */
internal suspend fun AudioUploadManager.awaitPendingDiscardRetirement(
    retired: Deferred<Unit>,
): Boolean {
    // Throws instead of returning if the retired work failed or was cancelled.
    retired.await()
    return true
}
