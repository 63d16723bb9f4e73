/*
 * Handles an error from the box card flow by logging it and emitting one null, so the combiner
 * falls back to a stored card.
 */
package com.bravavio.aiows.android.trans.view

import android.util.Log
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.flow.FlowCollector

internal class BoxStatusCatchHandler : suspend (FlowCollector<CardFileInfoEntity?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CardFileInfoEntity?>, e: Throwable) {
        Log.e("AudioPlayV3", "观察录音盒台账失败，降级使用页面快照", e)
        collector.emit(null)
    }
}
