package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator

/**
 * Runs provisioning admission through [DeviceAdditionAdmission].
 *
 * The admission stays valid only while the account epoch, the source control session,
 * the active device and the target are all still current. Import for the active device
 * is stopped before provisioning of the target is prepared.
 */
internal class SafeProvisioningAction(
    private val manager: BleDeviceManager,
    private val expectedAccountEpoch: Long,
    private val expectedSource: DeviceSession?,
    private val expectedActive: DeviceRef?,
    private val targetIsCurrent: () -> Boolean,
    private val target: DeviceRef,
    private val sync: FileSyncCoordinator,
) {
    suspend operator fun invoke(): DeviceProvisioningStart {
        // isCurrent is a lambda so that freshness can be re-evaluated between admission steps rather
        // than captured once.
        return DeviceAdditionAdmission.prepare(
            isCurrent = {
                manager.isCurrentAccountEpoch(expectedAccountEpoch) &&
                    manager.currentDeviceControlSession() == expectedSource &&
                    manager._activeDeviceRef.value == expectedActive &&
                    targetIsCurrent()
            },
            decision = { manager.provisioningDecision(target) },
            stopImport = {
                sync.stopImportForDeviceAddition(expectedAccountEpoch, expectedActive)
            },
            commit = { manager.prepareDeviceProvisioning(target) },
        )
    }
}
