package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.AppDatabase

/**
 * True when the session's card was already completed by the original service, releasing its
 * journal entry under the current epoch.
 */
private suspend fun completedByOriginalService(
    context: Context,
    epoch: AccountEpochToken,
    completedCardId: String?,
    sessionId: String,
): Boolean {
    // Only the first entry matching this session is considered; if no entry exists, the session
    // counts as already completed and true is returned.
    val current =
        PendingPhoneCards.journal(context).entries(epoch.ownerFingerprint)
            .firstOrNull { it.sessionId == sessionId }
            ?: // No journal entry for this session: nothing to release here.
            return true
    if (completedCardId != null) {
        // Binding the card id is only written while our epoch is current.
        PendingPhoneCards.requireCurrent(context, epoch)
        val wrote =
            AccountEpochGates.get(context).commitIfCurrent(epoch) {
                PendingPhoneCards.journal(context).bind(current, completedCardId)
            }
        // A false result means the epoch changed between the check and the write, so the binding
        // was not written and this throws.
        check(wrote)
    }
    // The card id passed in wins over the one already bound; with neither, there is no card to
    // look for and the entry stays held.
    val cardId = completedCardId ?: current.cardId ?: return false
    val present =
        AppDatabase.getDatabase(context).cardEntityDao().queryByCardId(cardId) != null
    // The card must exist in the local database before the journal entry is completed.
    if (!present) return false
    PendingPhoneCards.requireCurrent(context, epoch)
    return AccountEpochGates.get(context).commitIfCurrent(epoch) {
        PendingPhoneCards.journal(context).complete(current)
    }
}
