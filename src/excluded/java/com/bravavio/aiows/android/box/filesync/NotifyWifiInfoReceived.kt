package com.bravavio.aiows.android.box.filesync

/**
 * Nothing is delivered when no status callback is set or the permit is no longer held.
 */
internal fun notifyWifiInfoReceived(
    coordinator: FileSyncCoordinator,
    permit: Any,
    ssid: String,
    password: String,
) {
    // The callback only runs while the card hotspot permit is still held.
    coordinator.fileSyncManager.withCardHotspotPermit(permit) {
        coordinator.fileSyncStatusCallback?.onWifiInfoReceived(ssid, password)
    }
}
