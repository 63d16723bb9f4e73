/*
 * Suspends while collecting control channel releases, and each release asks the coordinator to
 * retry import recovery.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager

internal suspend fun watchControlChannelReleases(
    manager: BleDeviceManager,
    coordinator: FileSyncCoordinator,
) {
    manager.getControlChannelReleases().collect {
        coordinator.recoverImportAfterControlBecomesAvailable()
    }
}
