/*
 * Tracks the card id list last seen on the fragment and schedules a refresh only when those ids
 * change.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.common.network.bean.CardVo
import kotlinx.coroutines.flow.FlowCollector

/**
 * 示例卡集合变化时重建首页列表。
 */
internal class SampleCardsRenderCollector(
    private val fragment: HomeFragment
) : FlowCollector<List<CardVo>> {
    override suspend fun emit(value: List<CardVo>) {
        val newIds = value.map { it.card_id }
        val previousIds = fragment.renderedSampleCardIds
        // The baseline is updated before the checks, so emissions that are skipped still record
        // their ids.
        fragment.renderedSampleCardIds = newIds

        if (previousIds == null && newIds.isEmpty()) {
            return
        }
        // List equality is order-sensitive, so ids [a, b] followed by [b, a] still schedule a
        // refresh.
        if (previousIds == newIds) {
            return
        }

        Log.d(
            "HomeFragment",
            "示例卡集合变化(${previousIds?.size ?: 0}→${newIds.size})，请求重渲"
        )
        fragment.scheduleReactiveRefresh()
    }
}
