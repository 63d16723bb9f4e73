/*
 * Binds each accepted duplicate-reimport intent's device file row to the given review card. For
 * each intent, it looks up the row by device file key and finds the intent's proof in the supplied
 * list. The row must match the owner and the proof's local path, and that proof must be the newest
 * one persisted for the owner and key. Rows that fail any test are skipped without error.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry

internal suspend fun finishDuplicateAccepted(
    group: List<Mr20ExplicitReimports.Intent>,
    context: Context,
    epoch: AccountEpochToken,
    db: HeraLedgerDatabase,
    proofs: List<DeviceImportProof>,
    owner: String,
    entry: LongRecordingReviewEntry,
) {
    group.forEach { intent ->
        check(AccountEpochGates.get(context).isTokenValid(epoch))
        val row = db.cardFileInfoEntityDao().queryByDeviceFileKey(intent.key)
            ?: return@forEach
        val proof = proofs.firstOrNull { it.id == intent.proof }
        if (
            proof == null ||
            row.ownerFingerprint != owner ||
            row.audioFilePath != proof.localPath
        ) {
            return@forEach
        }
        val latest = RoomDeviceDeletionPersistence(db).latestProof(
            owner,
            3,
            intent.key,
        )
        // Only a row whose newest recorded proof is this intent's proof is bound to the card.
        if (latest?.id != intent.proof) return@forEach
        row.cardId = entry.cardId
        row.status = 10
        row.failureReason = null
        db.cardFileInfoEntityDao().update(row)
    }
}
