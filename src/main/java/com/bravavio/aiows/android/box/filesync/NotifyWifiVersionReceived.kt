/*
 * Passes the received Wi-Fi version to the status callback, if one is set.
 */
package com.bravavio.aiows.android.box.filesync

internal fun notifyWifiVersionReceived(coordinator: FileSyncCoordinator, version: String) {
    coordinator.fileSyncStatusCallback?.onWifiVersionReceived(version)
}
