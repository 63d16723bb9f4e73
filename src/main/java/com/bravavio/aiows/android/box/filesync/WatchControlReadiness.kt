/*
 * Suspends while collecting control readiness changes, and each change asks the coordinator to
 * retry import recovery.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager

internal suspend fun watchControlReadiness(
    manager: BleDeviceManager,
    coordinator: FileSyncCoordinator,
) {
    manager.getControlReadinessChanges().collect {
        coordinator.recoverImportAfterControlBecomesAvailable()
    }
}
