/*
 * Delegates the proof lookup by owner and key directly to the coordinator's persistence layer.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun DeviceDeletionCoordinator.resolveProof(
    owner: String,
    key: String
): DeviceImportProof? = persistence.proof(owner, key)
