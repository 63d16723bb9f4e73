/*
 * Reports per-file delete progress as the Deleting state; calls after deleting ends or with a
 * stale ticket are ignored.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceFileManagerViewModel.onProgress(
    ticket: DeviceFilePageReadTicket,
    done: Int,
    total: Int,
    currentFileName: String,
) {
    if (!deleting || !readIsCurrent(ticket)) return
    _deleteState.value = DeviceFileManagerViewModel.DeleteState.Deleting(
        done = done,
        total = total,
        currentFileName = currentFileName,
    )
}
