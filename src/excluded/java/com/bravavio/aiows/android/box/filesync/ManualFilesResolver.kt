/*
 * Builds the task file list for a manual import submission. It looks up recording epochs from the
 * device clock store only for MR20 requests and passes null for every other request.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.clock.DeviceClockStore

private suspend fun resolveManualFiles(
    submission: ManualImportSubmission,
    coordinator: FileSyncCoordinator,
): List<ImportTaskFile> {
    // MR20 请求按所选文件名查询录制 epoch；其他请求不带 epoch。
    val recordingEpochs = (submission.request as? ManualImportRequest.Mr20)?.let { request ->
        DeviceClockStore.recordingEpochs(
            context = coordinator.context,
            accountEpoch = submission.scope.accountEpoch,
            deviceType = submission.scope.deviceType,
            normalizedMac = submission.scope.normalizedMac,
            fileNames = request.selection.files.map { it.name },
        )
    }
    // The epoch lookup above suspends, so callers must invoke this from a coroutine.
    return submission.transferTaskFiles(recordingEpochs)
}
