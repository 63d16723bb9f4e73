/*
 * Cancels each visible deletion task whose phase still occupies a file and may not yet have sent,
 * asking the coordinator's repository to cancel it by id. An applied cancel wakes the coordinator,
 * while a too-late or rejected result, or any thrown exception, shows a toast.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceDeletionChange
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun DeviceFileManagerActivity.cancelVisibleTasks(
    coordinator: DeviceDeletionCoordinator,
) {
    try {
        // The filter skips tasks whose phase may have sent already, so those are never offered for
        // cancellation.
        visibleDeletionTasks
            .filter { it.phase.occupiesFile && !it.phase.mayHaveSent }
            .forEach { task ->
                when (coordinator.repository.cancel(task.id)) {
                    is DeviceDeletionChange.Applied -> coordinator.wakeUp()
                    DeviceDeletionChange.TooLate -> {
                        ToastHelper.showMessage(this, R.string.card_source_too_late)
                    }
                    is DeviceDeletionChange.Rejected -> {
                        ToastHelper.showMessage(this, R.string.card_source_cancel_failed)
                    }
                }
            }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation stops the loop instead of becoming a failure toast.
        throw e
    } catch (e: Exception) {
        ToastHelper.showMessage(this, R.string.card_source_cancel_failed)
    }
}
