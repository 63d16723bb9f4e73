/*
 * Saves a recovered card locally after confirming the attempt is still current. Each insert is
 * skipped when a row for that card id already exists, so repeating the save adds no duplicates.
 * The detail row stores the whole card as Gson JSON.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.entity.CardDetailEntity
import com.bravavio.aiows.android.db.entity.CardEntity

import kotlinx.coroutines.Job

internal suspend fun recoverOneSave(db: AppDatabase, card: CardVo, job: Job?, context: Context, epoch: AccountEpochToken) {
    PendingPhoneCards.requireAttemptCurrent(job, context, epoch)
    if (db.cardEntityDao().queryByCardId(card.card_id) == null) {
        db.cardEntityDao().insert(CardEntity.toHomeCardTask(card))
    }
    if (db.cardDetailEntityDao().queryByCardId(card.card_id, card.user_id) == null) {
        db.cardDetailEntityDao().insert(CardDetailEntity(card.card_id, Gson().toJson(card), card.user_id))
    }
}
