/*
 * Wraps one coordinator call as a suspend callable, binding the device, expected epoch and revoked
 * confirmation for cancelUnsentAutomatic.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

internal class CancelRevokedUnsent(
    private val coordinator: DeviceDeletionCoordinator,
    private val device: DeviceRef,
    private val expectedEpoch: Long,
    private val revokedConfirmation: String,
) {
    suspend operator fun invoke() {
        coordinator.cancelUnsentAutomatic(device, expectedEpoch, revokedConfirmation)
    }
}
