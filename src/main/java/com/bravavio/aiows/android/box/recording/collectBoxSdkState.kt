package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlinx.coroutines.flow.combine

/**
 * Collection suspends until the combined flow ends or the caller is cancelled.
 */
internal suspend fun RecordingManager.collectBoxSdkState(bleDeviceManager: BleDeviceManager) {
    // Re-emits the connection state whenever the active device or control readiness changes
    combine(
        bleDeviceManager.connectionState,
        bleDeviceManager.activeDeviceRef,
        bleDeviceManager.controlReadinessChanges,
    ) { state, ref, epoch -> combineConnectionState(state, ref, epoch) }.collect(
            ConnectionStateCollector(bleDeviceManager, this),
        )
}
