/*
 * Returns the import task as resolved by the activity view model's pageTask call.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.ImportFileRecovery
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.ImportTaskIdentity

internal suspend fun pageImportTask(
    activity: DeviceFileManagerActivity,
    task: ImportTask,
    identity: ImportTaskIdentity,
    acknowledgedRecoveries: List<ImportFileRecovery>,
): ImportTask = activity.viewModel.pageTask(task)
