/*
 * Puts removed cards that are not in the list back near their old places, changing `current` in
 * place. It walks `previousOrder` and gathers missing cards until it reaches a card that is still
 * present. That card becomes the anchor, and the gathered cards are inserted before it. Cards
 * after the last present card, and cards absent from `previousOrder`, go after that last card.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.home.bean.HomeCardTask

object HomeDeletionUndoOrder {
    fun restore(
        current: MutableList<HomeCardTask>,
        removed: List<HomeCardTask.Card>,
        previousOrder: List<String>,
    ) {
        val currentStableIds = current.filterIsInstance<HomeCardTask.Card>()
            .mapNotNull { it.cardVo?.card_id }.toSet()
        // Removed cards with an id that are not back in the list yet, keyed by card id
        val missing = removed.filter {
            val id = it.cardVo?.card_id
            id != null && id !in currentStableIds
        }.associateBy { it.cardVo!!.card_id }.toMutableMap()
        if (missing.isEmpty()) return
        // Missing cards that belong directly before a card still present in the list
        val missingByAnchor = linkedMapOf<String?, List<HomeCardTask.Card>>()
        var nextAnchor: String? = null
        val pending = mutableListOf<HomeCardTask.Card>()
        previousOrder.forEach { id ->
            val card = missing.remove(id)
            if (card != null) {
                pending += card
            } else if (id in currentStableIds) {
                if (pending.isNotEmpty()) missingByAnchor[id] = pending.toList()
                pending.clear()
                nextAnchor = id
            }
        }
        pending.addAll(missing.values)
        // If no card in `previousOrder` is still present, everything goes before the first item
        // that is neither a card nor a header, or at the end.
        if (nextAnchor == null) {
            val activeEnd = current.indexOfFirst { task ->
                task !is HomeCardTask.Card && task !is HomeCardTask.GroupHeader
            }.takeIf { it >= 0 } ?: current.size
            current.addAll(activeEnd, pending)
            return
        }
        val inserted = mutableListOf<HomeCardTask>()
        current.forEach { task ->
            val stableId = (task as? HomeCardTask.Card)?.cardVo?.card_id
            // Anchored cards go before their anchor, and the leftovers follow `nextAnchor`.
            missingByAnchor.remove(stableId)?.let { inserted.addAll(it) }
            inserted += task
            if (stableId == nextAnchor) {
                inserted.addAll(pending)
                pending.clear()
            }
        }
        current.clear()
        current.addAll(inserted)
    }
}
