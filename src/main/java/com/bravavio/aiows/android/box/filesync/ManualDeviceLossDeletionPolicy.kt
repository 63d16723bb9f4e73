/*
 * Builds a deletion target from a send scope and a device file, and decides whether an
 * accepted-loss import proof matches it. Matching compares the proof with that target and the
 * account's owner fingerprint.
 */
package com.bravavio.aiows.android.box.filesync

internal object ManualDeviceLossDeletionPolicy {
    fun matches(
        target: DeviceDeletionTarget,
        account: DeviceDeletionAccount,
        proof: DeviceImportProof,
    ): Boolean {
        val acceptedLoss = proof.acceptedLoss ?: return false
        // Every condition must hold: with a null copy size and a null catalog size the sizes
        // compare equal, yet the final non-null check still rejects the proof.
        return acceptedLoss.version == 1 &&
            proof.isValid() &&
            proof.sourceProofId == null &&
            proof.ownerFingerprint == account.ownerFingerprint &&
            proof.target.matchesCatalog(target) &&
            proof.copySizeBytes == target.catalogSizeBytes &&
            target.catalogSizeBytes != null
    }

    fun target(scope: DeviceDeletionSendScope, file: DeviceFileSyncManager.DeviceFile): DeviceDeletionTarget {
        // The key combines MAC, directory and file name; currentZeroDeclaration is true only for a
        // catalog size of exactly 0, so a null size gives false.
        return DeviceDeletionTarget(
            deviceType = scope.deviceType,
            deviceMac = scope.deviceMac,
            deviceFileKey = SyncedDeviceFileStore.buildKey(
                scope.deviceMac,
                file.dir,
                file.fileName,
            ),
            directory = file.dir,
            wireName = file.fileName,
            durationSec = file.duration.toLong(),
            catalogSizeBytes = file.catalogSizeBytes,
            currentZeroDeclaration = file.catalogSizeBytes == 0L,
        )
    }
}
