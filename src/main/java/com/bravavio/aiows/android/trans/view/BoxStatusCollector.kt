/*
 * Acts as the final sink of the box status pipeline, storing and then rendering each combined
 * card.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.flow.FlowCollector

internal class BoxStatusCollector(private val activity: AudioPlayV3Activity) : FlowCollector<Pair<CardFileInfoEntity, Boolean>> {
    override suspend fun emit(value: Pair<CardFileInfoEntity, Boolean>) {
        val (boxCard, online) = value
        // The card is stored before rendering so that a later null emission falls back to this
        // card in BoxStatusCombiner.
        activity.boxCard = boxCard
        activity.renderBoxStatus(boxCard, online)
    }
}
