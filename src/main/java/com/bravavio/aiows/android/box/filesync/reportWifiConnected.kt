package com.bravavio.aiows.android.box.filesync

/**
 * Surface the WiFi-connected transition on the device status view.
 */
internal fun reportWifiConnected(coordinator: FileSyncCoordinator) {
    // Only the state is set; all other fields take their defaults.
    coordinator.updateStatusView(FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.WIFI_CONNECTED
    ))
}
