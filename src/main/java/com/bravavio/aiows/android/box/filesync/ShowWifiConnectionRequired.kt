/*
 * Shows a CONNECTING_WIFI sync status with no error message.
 */
package com.bravavio.aiows.android.box.filesync

internal fun showWifiConnectionRequired(coordinator: FileSyncCoordinator) {
    coordinator.updateStatusView(
        FileSyncStatus(
            state = DeviceFileSyncManager.FileSyncState.CONNECTING_WIFI,
        ),
    )
}
