/*
 * Passes server read values to the read store only for server-target cards owned by the scope's
 * owner, and signals a change only when the store kept one.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope

fun AccountReadGuideSync.observeCards(request: FetchScope?, cards: List<CardVo>) {
    if (request == null || !current(request)) return
    val serverCards = cards.filter {
        AccountReadGuideSync.serverTarget(it) && it.user_id == request.owner
    }.associate { it.card_id to it.serverReadAt }
    // The store drops the page if its revision is stale or nothing differs; current is rechecked
    // under the store's lock before saving.
    if (serverCards.isNotEmpty() && reads.observe(request.owner, request.revision, serverCards) {
            current(request)
        }) {
        changed()
    }
}
