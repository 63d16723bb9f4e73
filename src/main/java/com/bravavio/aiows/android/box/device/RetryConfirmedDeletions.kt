/*
 * Asks the coordinator to retry deletions for the given ids and reports problems by toast.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DeviceFileManagerActivity.retryConfirmedDeletions(
    coordinator: DeviceDeletionCoordinator,
    ids: Set<String>,
) {
    try {
        // A false result shows the blocked message, which is kept apart from the storage-failed
        // toast used for exceptions.
        if (!coordinator.retryConfirmed(ids)) {
            ToastHelper.showMessage(this, R.string.card_source_blocked)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation never shows the storage-failed toast.
        throw e
    } catch (e: Exception) {
        ToastHelper.showMessage(this, R.string.card_source_storage_failed)
    }
}
