/*
 * Runs the parallel missing-card query inside its own coroutineScope, so it returns only after
 * every per-card fetch has finished.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.CardRepository

import kotlinx.coroutines.coroutineScope

private suspend fun fetchMissingCards(
    missing: List<String>,
    repo: CardRepository,
): List<Pair<String, CardVo?>> = coroutineScope {
    queryMissingCards(missing, repo)
}
