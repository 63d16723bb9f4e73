/*
 * Fetches a card remotely and returns its data only when the response reports success, otherwise
 * null.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.CardRepository

internal suspend fun fetchCardVo(repo: CardRepository, cardId: String): CardVo? {
    val card = repo.fetchCardRemote(cardId)
    return card.data.takeIf { card.success }
}
