/*
 * Deletes a card's rows from both card tables in the app database, but only while the gate still
 * accepts the epoch token.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.AppDatabase

internal suspend fun deleteCardRecords(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    appDb: AppDatabase,
    cardId: String,
) {
    // An invalid token makes the call a no-op, and nothing reports that it was skipped.
    if (gate.isTokenValid(epoch)) {
        appDb.cardEntityDao().deleteByCardId(cardId)
        appDb.cardDetailEntityDao().deleteByCardId(cardId)
    }
}
