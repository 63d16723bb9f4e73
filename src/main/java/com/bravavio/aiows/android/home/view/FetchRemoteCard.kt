/*
 * Fetches a card from the remote repository and gives null when the response is unsuccessful or
 * the call throws, while cancellation is rethrown.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

import com.bravavio.aiows.android.common.network.bean.CardVo

/**
 * Lambda used within: HomeFragment.maybeAutoTriggerOfflineUpload
 */
internal suspend fun HomeFragment.fetchRemoteCard(cardId: String): CardVo? =
    try {
        cardRepository.fetchCardRemote(cardId).let {
            if (it.success) it.data else null
        }
    } catch (e: Exception) {
        // Cancellation propagates, and any other exception is logged and becomes null.
        if (e is CancellationException) throw e
        Log.w(
            "HomeFragment",
            "auto-recover: card=$cardId fetchCardRemote 失败",
            e,
        )
        null
    }
