/*
 * Reacts to the current import task unless an import is being submitted. A task enters read-only
 * mode and null clears it, after which the file recovery projection is refreshed.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.ImportTask
import kotlinx.coroutines.flow.FlowCollector

internal class ImportTaskCollector(
    private val activity: DeviceFileManagerActivity,
) : FlowCollector<ImportTask?> {

    override suspend fun emit(value: ImportTask?) {
        if (activity.viewModel.isImportSubmitting()) return
        if (value != null) {
            // writeProtected is true only when the page was not already read-only.
            activity.enterImportReadOnly(value, writeProtected = !activity.importReadOnlyMode)
        } else {
            activity.activeImportTask = null
            activity.maybeExitImportReadOnly()
        }
        activity.viewModel.refreshFileRecoveryProjection()
    }
}
