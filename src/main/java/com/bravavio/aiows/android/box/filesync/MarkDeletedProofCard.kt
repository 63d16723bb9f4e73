/*
 * Marks a device file row with the card-deleted failure reason, but only while the row is still
 * unbound and the given proof is the current one.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun markDeletedProofCard(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    db: HeraLedgerDatabase,
    proof: DeviceImportProof
) {
    // An invalid epoch throws IllegalStateException instead of returning quietly.
    check(gate.isTokenValid(epoch))
    val row = db.cardFileInfoEntityDao().queryByDeviceFileKey(proof.target.deviceFileKey) ?: return
    // Only a row with the proof's owner and local path and no card yet is touched; any mismatch
    // returns without changing it.
    if (
        row.ownerFingerprint != proof.ownerFingerprint ||
        row.cardId != null ||
        row.audioFilePath != proof.localPath
    ) {
        return
    }
    val latest = RoomDeviceDeletionPersistence(db).latestProof(
        proof.ownerFingerprint,
        3,
        proof.target.deviceFileKey
    )
    // A newer proof for the same file supersedes this one.
    if (latest?.id != proof.id) return
    row.status = 10
    row.failureReason = "SESSION_CARD_DELETED"
    db.cardFileInfoEntityDao().update(row)
}
