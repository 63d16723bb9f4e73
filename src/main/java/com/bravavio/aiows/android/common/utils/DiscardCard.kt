/*
 * Discards a card for the account epoch that asked for it. It first notifies the long recording
 * reviews, then deletes the card's rows from the app database and then from the ledger database,
 * in two separate transactions.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

internal suspend fun discardCard(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    context: Context,
    cardId: String,
) {
    // A stale token stops everything, including the review notification.
    if (!gate.isTokenValid(epoch)) return
    LongRecordingReviews.cardDiscarded(context, cardId, epoch)
    // Each transaction re-checks the epoch before deleting.
    val appDb = AppDatabase.getDatabase(context)
    appDb.withTransaction {
        deleteCardRecords(gate, epoch, appDb, cardId)
    }
    // The ledger delete runs only after the app database transaction has committed, so an error
    // here leaves the app rows already deleted.
    val ledger = HeraLedgerDatabase.getInstance(context)
    ledger.withTransaction {
        deleteLedgerCardFileInfo(gate, epoch, ledger, cardId)
    }
}
