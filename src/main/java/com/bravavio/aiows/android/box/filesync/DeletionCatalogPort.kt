/*
 * Fetches deletion catalog evidence for a target. Only when the evidence is complete and the
 * account and BLE session epoch still match does it refresh the local catalog caches and publish
 * it.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient

internal class DeletionCatalogPort(
    private val sync: FileSyncCoordinator,
    private val expected: DeviceDeletionSendScope,
    private val coordinator: DeviceDeletionCoordinator,
    private val account: DeviceDeletionAccount,
    private val ble: BleClient,
    private val mac: String,
) {
    suspend operator fun invoke(target: DeviceDeletionTarget): DeviceDeletionCatalogEvidence? {
        // Null from the catalog fetch goes straight back to the caller.
        val evidence = sync.catalogForDeletion(target, expected) ?: return null
        // Only admitted evidence may update user-visible durability/cache state.
        if (evidence.complete && coordinator.currentAccount() == account &&
            ble.currentSessionEpoch() == expected.sessionEpoch) {
            // Drops the scan cache before the snapshot and count below are rewritten from this
            // evidence.
            sync.fileSyncManager.invalidateDeviceFileScanCache("confirmed deletion catalog")
            // Duration is truncated to Int and the fourth field is left empty.
            val catalogFiles = evidence.files.map { file ->
                DeviceFileSyncManager.DeviceFile(
                    file.directory,
                    file.wireName,
                    file.durationSec.toInt(),
                    "",
                    file.catalogSizeBytes,
                )
            }
            DeviceFileCatalogSnapshotStore.writeCompleteDirectory(
                coordinator.context,
                mac,
                target.directory,
                catalogFiles,
            )
            DeviceFileDirectoryCountStore.writeCount(mac, target.directory, evidence.files.size)
            // Published last, after the caches match it. Evidence that is not admitted is still
            // returned, just never published.
            coordinator.catalogEvidence.value = evidence
        }
        return evidence
    }
}
