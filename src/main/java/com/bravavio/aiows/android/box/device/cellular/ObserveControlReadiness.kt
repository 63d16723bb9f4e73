/*
 * Suspends while it collects the manager flows, and redraws setup on each update.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.box.device.BleDeviceManager
import kotlinx.coroutines.flow.combine

/**
 * Re-renders on control-readiness, connection, and active-device changes.
 */
private suspend fun CellularUploadOptInActivity.observeControlReadiness(
    manager: BleDeviceManager,
) {
    // Values are ignored, and combine renders only after every flow has emitted once.
    combine(
        manager.controlReadinessChanges,
        manager.connectionState,
        manager.activeDeviceRef,
    ) { _, _, _ -> }
        .collect { renderSetup() }
}
