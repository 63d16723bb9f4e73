package com.bravavio.aiows.android.common.utils

import android.content.Context
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.deleteCardLocally

/**
 * Clears a card's local data after its cloud state changed; [clearSnapshot] runs last, after the
 * card's rows are gone.
 */
object EventCleanup {
    /** Removes the card's cached home row, then runs [clearSnapshot]. */
    suspend fun clearCardData(context: Context, cardId: String, clearSnapshot: suspend () -> Unit) {
        AppDatabase.getDatabase(context).cardEntityDao().deleteByCardId(cardId)
        clearSnapshot()
    }

    /** Removes every local record of a purged card (home row, detail row, ledger file info), then runs [clearSnapshot]. */
    suspend fun clearTrashedCardData(context: Context, cardId: String, clearSnapshot: suspend () -> Unit) {
        deleteCardLocally(context, cardId)
        clearSnapshot()
    }
}
