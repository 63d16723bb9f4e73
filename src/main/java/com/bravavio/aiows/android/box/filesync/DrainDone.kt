/*
 * Runs one DrainDoneTransaction inside a Room transaction on the ledger database, so its row
 * lookup and row deletion commit together with the result or not at all.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import androidx.room.withTransaction

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal class DrainDone(
    private val db: HeraLedgerDatabase,
    private val context: Context,
    private val epoch: AccountEpochToken,
    private val persistence: RoomDeviceDeletionPersistence,
    private val original: PendingReimportDiscards.Work,
    private val target: PendingReimportDiscards.Target,
    private val isProtected: Boolean,
    private val deletion: DeviceDeletionCoordinator,
    private val identity: DeviceImportProof,
    private val account: DeviceDeletionAccount,
) {
    /**
     * Returns the transaction's result; a thrown exception, such as the failed epoch check,
     * propagates and rolls back any row deletion made inside.
     */
    suspend operator fun invoke(): Boolean = db.withTransaction {
        DrainDoneTransaction(
            context, epoch, persistence, original, target, db, isProtected, deletion, identity, account
        ).invoke()
    }
}
