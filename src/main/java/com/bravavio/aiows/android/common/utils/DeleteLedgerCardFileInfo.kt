/*
 * Removes a card's file-info rows from the ledger database when the gate still accepts the epoch
 * token.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun deleteLedgerCardFileInfo(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    ledger: HeraLedgerDatabase,
    cardId: String,
) {
    if (gate.isTokenValid(epoch)) {
        // With an invalid token nothing happens, so callers cannot tell a skip from a delete.
        ledger.cardFileInfoEntityDao().deleteByCardId(cardId)
    }
}
