/*
 * Maps a flow of table-change signals into a flow of nullable box cards by wrapping each
 * downstream collector in a BoxCardMapCollector.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BoxCardMapFlow(
    private val flow: Flow<Int>,
    private val scope: CoroutineScope,
    private val activity: AudioPlayV3Activity,
    private val dao: CardFileInfoEntityDao,
    private val entity: CardFileInfoEntity,
) : Flow<CardFileInfoEntity?> {
    /**
     * Nothing is queried until collect is called, and each call to collect starts its own
     * collection of the upstream flow.
     */
    override suspend fun collect(collector: FlowCollector<CardFileInfoEntity?>) {
        flow.collect(BoxCardMapCollector(collector, scope, activity, dao, entity))
    }
}
