/*
 * Clears any cached recording mode for the bound identity, then sends the switch frame and waits
 * for a RecordingMode reply marked as changed.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun switchRecordingMode(
    manager: BleDeviceManager,
    protocol: Mr20DeviceProtocol,
    identityGuard: () -> Boolean,
    session: DeviceSession,
    ownsImportStart: Boolean,
    mode: Mr20DeviceRecordingMode
) {
    manager.currentBoundMr20SessionIdentity()?.let { identity ->
        manager.runtimeStatusStore.invalidateRecordingMode(identity)
            ?.let { manager._deviceRuntimeStatus.value = it }
    }
    val frame = protocol.buildSwitchRecordingMode()
    // The frame is built without a mode, so the target mode reaches request only through
    // expectedRecordingMode.
    request(
        identityGuard,
        manager,
        session,
        ownsImportStart,
        frame,
        allowCrossPhase = true,
        expectedRecordingMode = mode,
        accept = { message -> message is Mr20Message.RecordingMode && message.changed }
    )
}
