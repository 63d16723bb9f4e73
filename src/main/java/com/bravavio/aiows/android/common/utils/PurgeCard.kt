/*
 * Passes a card purge, with its epoch token, on to the long recording reviews, only when the gate
 * still accepts that token.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

internal suspend fun purgeCard(
    gate: AccountEpochGate,
    epoch: AccountEpochToken,
    context: Context,
    cardId: String,
) {
    // Otherwise the purge is silently dropped.
    if (gate.isTokenValid(epoch)) {
        LongRecordingReviews.cardPurged(context, cardId, epoch)
    }
}
