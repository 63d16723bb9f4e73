/*
 * Each table-change emission, whatever its integer value, only asks the fragment to schedule a
 * reactive refresh.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/**
 * 卡数据表变化后调度首页刷新。
 */
internal class CardTableChangeCollector(
    private val fragment: HomeFragment
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        fragment.scheduleReactiveRefresh()
    }
}
