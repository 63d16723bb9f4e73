/*
 * Suspends until the activity's playerHandoffReadReady completes, then collects the cache's card
 * flow for mCardId, passing each card to CardDetailRoomCollector.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.trans.CardDetailCache

internal class CardDetailRoomObserver(
    private val activity: RecordingDetailV3Activity
) {
    suspend fun observe() {
        activity.playerHandoffReadReady.await()
        CardDetailCache.observe(activity.applicationContext, activity.mCardId)
            .collect(CardDetailRoomCollector(activity))
    }
}
