/*
 * Finishes one pending reimport discard. After checking the account epoch, it removes the target's
 * unlinked card file row and then deletes the target audio file only when no other row or import
 * still refers to that path. True means the target is settled, whether kept or removed; false
 * means the deletion was refused or failed. It expects to run inside a database transaction, as
 * DrainDone provides.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.io.File

internal class DrainDoneTransaction(
    private val context: Context,
    private val epoch: AccountEpochToken,
    private val persistence: RoomDeviceDeletionPersistence,
    private val original: PendingReimportDiscards.Work,
    private val target: PendingReimportDiscards.Target,
    private val db: HeraLedgerDatabase,
    private val isProtected: Boolean,
    private val deletion: DeviceDeletionCoordinator,
    private val identity: DeviceImportProof,
    private val account: DeviceDeletionAccount,
) {
    suspend operator fun invoke(): Boolean {
        // Throws IllegalStateException when the epoch token is no longer valid, which aborts the
        // surrounding transaction.
        check(AccountEpochGates.get(context).isTokenValid(epoch))
        val proof = persistence.latestProof(
            original.owner,
            3,
            target.key,
        )
        // A latest proof with a different id for the same path means another import now owns the
        // file, so nothing is touched.
        if (proof != null && proof.id != target.proofId && proof.localPath == target.path) return true
        val dao = db.cardFileInfoEntityDao()
        dao.queryByDeviceFileKey(target.key)?.let { row ->
            val rowId = target.rowId
            // The row is deleted only when it is the recorded row and is still unlinked to a card.
            // Owner and canonical path must match, and the latest proof must be the target's own;
            // with no proof, this holds only if target.proofId is null too.
            if (row.ownerFingerprint == original.owner &&
                rowId != null &&
                row.id == rowId &&
                row.cardId == null &&
                sameCanonicalAudioPath(row.audioFilePath, target.path) &&
                proof?.id == target.proofId
            ) dao.deleteById(row.id)
        }
        // Protected targets keep their file; only the row cleanup above applies.
        if (isProtected) return true
        if (dao.queryAll().any { row ->
                row.ownerFingerprint == original.owner &&
                    sameCanonicalAudioPath(row.audioFilePath, target.path)
            }
        ) return true
        val file = File(target.path)
        // A missing file counts as done; otherwise deletion needs the coordinator's verification
        // first.
        return !file.exists() || (deletion.verifies(identity, account) && file.delete())
    }
}
