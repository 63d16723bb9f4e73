/*
 * Looks up the newest import proof for a source card, keyed by the account's owner fingerprint and
 * the card's device type and file key.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity

private suspend fun DeviceDeletionCoordinator.latestProofFor(
    account: DeviceDeletionAccount,
    source: DeviceSourceCardEntity
): DeviceImportProof? = persistence.latestProof(
    account.ownerFingerprint,
    source.deviceType,
    source.deviceFileKey
)
