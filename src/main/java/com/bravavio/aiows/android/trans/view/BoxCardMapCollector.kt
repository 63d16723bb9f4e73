/*
 * Turns each table-change signal into a fresh read of the latest box card through the activity and
 * passes the result to the wrapped collector. A failed read is logged and forwarded as null
 * instead of thrown, so the outer flow keeps running.
 */
package com.bravavio.aiows.android.trans.view

import android.util.Log
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class BoxCardMapCollector(
    private val collector: FlowCollector<CardFileInfoEntity?>,
    private val scope: CoroutineScope,
    private val activity: AudioPlayV3Activity,
    private val dao: CardFileInfoEntityDao,
    private val entity: CardFileInfoEntity,
) : FlowCollector<Int> {
    // Each table change only triggers a re-query; the emitted value itself is unused.
    override suspend fun emit(value: Int) {
        collector.emit(runCatching {
            activity.queryLatestBoxCard(dao, entity)
        }.onFailure {
            Log.e("AudioPlayV3", "读取录音盒台账状态失败，降级使用页面快照", it)
        }.getOrNull())
    }
}
