/*
 * Fetches one card with an 8-second limit and pairs the card id with the result, or with null
 * after a timeout or error.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.CardRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun fetchCardWithTimeout(cardId: String, repo: CardRepository): Pair<String, CardVo?> {
    var vo: CardVo? = null
    try {
        vo = withTimeout(8_000L) { fetchCardVo(repo, cardId) }
    } catch (e: TimeoutCancellationException) {
        Log.w("ChatFragment", "queryReadCardDetails per-card 8s timeout: cardId=$cardId")
    } catch (ce: CancellationException) {
        // Other cancellations are rethrown so the caller's cancellation still propagates. This
        // branch follows the timeout branch because TimeoutCancellationException is itself a
        // CancellationException.
        throw ce
    } catch (e: Exception) {
        Log.w("ChatFragment", "queryReadCardDetails fetch failed: cardId=$cardId error=$e")
    }
    return cardId to vo
}
