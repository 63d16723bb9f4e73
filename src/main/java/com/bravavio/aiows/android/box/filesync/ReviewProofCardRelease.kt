/*
 * Moves a device file row back into long-recording review for a given proof. It detaches the row
 * from any card and clears its cloud release and automatic transcription flags.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun releaseProofForReview(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    db: HeraLedgerDatabase,
    proof: DeviceImportProof
) {
    // An invalid epoch returns silently here, whereas the sibling functions throw through check.
    if (!gate.isTokenValid(epoch)) return
    val row = db.cardFileInfoEntityDao().queryByDeviceFileKey(proof.target.deviceFileKey)
    val latest = RoomDeviceDeletionPersistence(db).latestProof(
        proof.ownerFingerprint,
        3,
        proof.target.deviceFileKey
    )
    // The path test uses sameCanonicalAudioPath rather than equality, and the row is then
    // rewritten with the proof's localPath.
    if (
        row == null ||
        row.ownerFingerprint != proof.ownerFingerprint ||
        !sameCanonicalAudioPath(row.audioFilePath, proof.localPath) ||
        latest?.id != proof.id
    ) {
        return
    }
    // Detach the row from any card and hold it back from the cloud pipeline until reviewed.
    row.audioFilePath = proof.localPath
    row.cardId = null
    row.status = 12
    row.cloudPipelineReleased = false
    row.cloudReleaseRequested = false
    row.automaticTranscriptionApproved = false
    row.failureReason = "long-recording-review"
    db.cardFileInfoEntityDao().updateExisting(row)
}
