/*
 * Flow collector that ignores the sync state value and, on every emission, lets the activity check
 * whether import read-only mode can end.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import kotlinx.coroutines.flow.FlowCollector

internal class FileSyncStateCollector(
    private val activity: DeviceFileManagerActivity,
) : FlowCollector<DeviceFileSyncManager.FileSyncState> {

    override suspend fun emit(value: DeviceFileSyncManager.FileSyncState) {
        activity.maybeExitImportReadOnly()
    }
}
