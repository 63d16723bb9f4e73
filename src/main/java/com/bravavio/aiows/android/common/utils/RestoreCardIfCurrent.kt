/*
 * Tells the long recording reviews that a card was restored and passes the epoch token, but only
 * while the gate still accepts that token.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

internal suspend fun restoreCardIfCurrent(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    context: Context,
    cardId: String,
) {
    if (gate.isTokenValid(epoch)) {
        LongRecordingReviews.cardRestored(context, cardId, epoch)
    }
}
