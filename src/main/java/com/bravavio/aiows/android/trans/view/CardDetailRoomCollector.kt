/*
 * Stores each non-null card from the flow on the activity, then re-renders it.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.common.network.bean.CardVo
import kotlinx.coroutines.flow.FlowCollector

internal class CardDetailRoomCollector(
    private val activity: RecordingDetailV3Activity
) : FlowCollector<CardVo?> {
    override suspend fun emit(value: CardVo?) {
        // A null emission leaves the card already shown in place.
        if (value != null) {
            activity.mCard = value
            activity.renderCard()
        }
    }
}
