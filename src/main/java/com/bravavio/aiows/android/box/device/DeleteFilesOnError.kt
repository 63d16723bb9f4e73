/*
 * Ends a failed delete: with a current ticket, shows Error with the message and republishes rows;
 * otherwise resets to Idle.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceFileManagerViewModel.onError(
    ticket: DeviceFilePageReadTicket,
    message: String,
) {
    deleting = false
    if (!readIsCurrent(ticket)) {
        _deleteState.value = DeviceFileManagerViewModel.DeleteState.Idle
        return
    }
    _deleteState.value = DeviceFileManagerViewModel.DeleteState.Error(message)
    publishRows()
}
