/*
 * Runs the coordinator's processing pass with true and shows the cancel-failed toast if it throws.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DeviceFileManagerActivity.processDeletions(
    coordinator: DeviceDeletionCoordinator,
) {
    try {
        coordinator.process(true)
    } catch (e: Exception) {
        // Checked first because catching Exception would otherwise swallow coroutine cancellation
        // and keep the caller running.
        if (e is CancellationException) throw e
        ToastHelper.showMessage(this, R.string.card_source_cancel_failed)
    }
}
