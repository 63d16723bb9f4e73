/*
 * Starts one async fetch per card id in the receiver scope and awaits them all. Results keep the
 * input order, and an empty list gives an empty result.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.CardRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.queryMissingCards(
    missing: List<String>,
    repo: CardRepository,
): List<Pair<String, CardVo?>> = missing.map { cardId ->
    async { fetchCardWithTimeout(cardId, repo) }
}.awaitAll()
