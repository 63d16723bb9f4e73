/*
 * Waits for retired to finish, then returns true; a failure or cancellation of retired propagates
 * instead.
 */
package com.bravavio.aiows.android.upload

import kotlinx.coroutines.Deferred

internal suspend fun AudioUploadManager.awaitRetiredDiscardTask(
    retired: Deferred<Unit>,
): Boolean {
    retired.await()
    return true
}
