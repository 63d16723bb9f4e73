/*
 * Runs the box status observation for the activity. Table changes trigger a re-query of the latest
 * card, that card is combined with API network availability, and each resulting pair is stored and
 * rendered.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.catch

internal class ObserveBoxStatusBlock(
    private val dao: CardFileInfoEntityDao,
    private val networkManager: NetworkManager,
    private val activity: AudioPlayV3Activity,
    private val initialCard: CardFileInfoEntity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // combine emits only after both sources have emitted, then again whenever either one
        // changes. A read or observe failure becomes null, which the combiner replaces with a
        // stored card.
        combine(
            BoxCardMapFlow(
                flow = dao.observeCardFileTableChanges(),
                scope = scope,
                activity = activity,
                dao = dao,
                entity = initialCard,
            ).catch(BoxStatusCatchHandler()),
            networkManager.apiNetworkAvailable,
            BoxStatusCombiner(activity, initialCard),
        ).collect(BoxStatusCollector(activity))
    }
}
