/*
 * Retires the device file row of each active intent with the card-deleted failure reason. This
 * happens only when the newest persisted proof for the owner and key is the intent's proof and
 * matches the row's owner and local path.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun retireDeletedInstances(
    active: List<Mr20ExplicitReimports.Intent>,
    context: Context,
    epoch: AccountEpochToken,
    db: HeraLedgerDatabase,
    owner: String,
) {
    active.forEach { intent ->
        check(AccountEpochGates.get(context).isTokenValid(epoch))
        val row = db.cardFileInfoEntityDao().queryByDeviceFileKey(intent.key)
            ?: return@forEach
        val proof = RoomDeviceDeletionPersistence(db).latestProof(
            owner,
            3,
            intent.key,
        )
        // Unlike markDeletedProofCard, the row's cardId is not checked here, so a row already
        // bound to a card is retired too.
        if (
            proof == null ||
            row.ownerFingerprint != owner ||
            row.audioFilePath != proof.localPath ||
            proof.id != intent.proof
        ) {
            return@forEach
        }
        row.status = 10
        row.failureReason = "SESSION_CARD_DELETED"
        db.cardFileInfoEntityDao().update(row)
    }
}
