/*
 * Asks the server to delete one card and suspends until its response arrives.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardResponse

import kotlinx.coroutines.rx3.await

/**
 * The epoch token pairs the account's generation with its owner fingerprint, and await() rethrows
 * any error the request ends with.
 */
internal suspend fun deleteCardResponse(cardId: String, account: DeviceDeletionAccount): CardResponse =
    ApiClient.apiService.deleteCard(cardId, AccountEpochToken(account.generation, account.ownerFingerprint)).await()
