package com.bravavio.aiows.android.box.filesync

/**
 * Broadcast an error-state [FileSyncStatus] carrying [error] as the current
 * operation text, so the device-status view can show the error.
 */
internal fun reportSyncError(coordinator: FileSyncCoordinator, error: String) {
    // Only state and text are set; the other fields keep their FileSyncStatus defaults.
    coordinator.updateStatusView(FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.ERROR,
        errorMessage = error
    ))
}
