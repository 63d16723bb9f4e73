/*
 * Shows directory verification progress as the Verifying state; calls after deleting ends or with
 * a stale ticket are ignored.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceFileManagerViewModel.onVerifying(
    ticket: DeviceFilePageReadTicket,
    currentDirectory: Int,
    totalDirectories: Int,
) {
    if (!deleting || !readIsCurrent(ticket)) return
    _deleteState.value = DeviceFileManagerViewModel.DeleteState.Verifying(
        currentDirectory = currentDirectory,
        totalDirectories = totalDirectories,
    )
}
