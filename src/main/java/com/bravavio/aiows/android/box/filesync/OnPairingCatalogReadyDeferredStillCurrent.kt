package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Reports whether the given presentation scope, device, epoch and binding are still current.
 */
private class OnPairingCatalogReadyDeferredStillCurrent(
    private val coordinator: FileSyncCoordinator,
    private val expected: DeviceImportPresentationScope,
    private val device: DeviceRef,
    private val expectedEpoch: Long,
    private val bindingId: Int,
) : () -> Boolean {
    /**
     * Same check as the automatic-import variant, but the binding id must also still match for the
     * deferred catalog-ready work to proceed.
     */
    override fun invoke(): Boolean = coordinator.onPairingCatalogReadyDeferredStillCurrent(
        expected = expected,
        device = device,
        expectedEpoch = expectedEpoch,
        bindingId = bindingId,
    )
}
