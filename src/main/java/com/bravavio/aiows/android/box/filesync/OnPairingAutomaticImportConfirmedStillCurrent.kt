package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Reports whether the given presentation scope, device and epoch are still current.
 */
private class OnPairingAutomaticImportConfirmedStillCurrent(
    private val coordinator: FileSyncCoordinator,
    private val expected: DeviceImportPresentationScope,
    private val device: DeviceRef,
    private val expectedEpoch: Long,
) : () -> Boolean {
    /**
     * Captures scope, device and epoch at creation so a later call can tell whether that automatic
     * import is still current.
     */
    override fun invoke(): Boolean = coordinator.onPairingAutomaticImportConfirmedStillCurrent(
        expected = expected,
        device = device,
        expectedEpoch = expectedEpoch,
    )
}
