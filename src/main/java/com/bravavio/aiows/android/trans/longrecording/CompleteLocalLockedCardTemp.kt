/*
 * Stores a confirmed temp on the card row named by a review entry, after checking that the account
 * epoch is still current. The given authoritative temp is used when present; otherwise
 * LongRecordingReviewPolicy derives one from the row's audio object key and its stored temp.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.TempData
import com.bravavio.aiows.android.db.AppDatabase

/**
 * Returns with no write when the entry has no card id or no card row matches it.
 */
internal suspend fun completeLocalLockedCardTemp(
    appContext: Context,
    epoch: AccountEpochToken,
    cards: AppDatabase,
    entry: LongRecordingReviewEntry,
    authoritativeTemp: TempData?,
) {
    LongRecordingReviews.requireCurrent(appContext, epoch)
    val dao = cards.cardEntityDao()
    // The authoritative temp wins; otherwise the policy derives one from the stored card.
    dao.queryByCardId(entry.cardId ?: return)?.let { row ->
        val confirmedTemp = authoritativeTemp ?: LongRecordingReviewPolicy.confirmedCardTemp(
            entry = entry,
            objectKey = row.payload.info.audioRef?.objectKey,
            temp = row.payload.temp,
        )
        // If neither source gives a temp, the stored row is left unchanged.
        if (confirmedTemp != null) {
            row.payload.temp = confirmedTemp
            dao.insert(row)
        }
    }
}
