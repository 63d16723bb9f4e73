/*
 * Scans each planned directory in order, calling finishInitialBatch after firstBatchSize
 * directories and again after all; queued open and select-all requests run after scanning.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceFileManagerViewModel.loadInitialDirectoriesBatches(
    plannedDirs: List<String>,
    primaryDir: String,
    firstBatchSize: Int,
    ticket: DeviceFilePageReadTicket,
) {
    plannedDirs.forEachIndexed { index, dir ->
        scanDirectory(
            dir,
            dir == primaryDir,
            dir == primaryDir,
        )
        if (index + 1 == firstBatchSize) {
            finishInitialBatch(ticket)
        }
    }
    finishInitialBatch(ticket)
    consumeQueuedDirectoryToOpen()
    consumeSelectAllRequest()
}
