/*
 * Re-renders the list on each loading-flag change when an adapter exists and any card or
 * pagination entry is present, then runs a deferred refresh once loading stops.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.bean.HomeCardTask
import kotlinx.coroutines.flow.FlowCollector

/**
 * 分页加载状态变化后执行可见卡刷新。
 */
internal class LoadingStateRefreshCollector(
    private val fragment: HomeFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val currentAdapter = fragment.adapter
        if (currentAdapter != null &&
            fragment.messages.any { it is HomeCardTask.Card || it is HomeCardTask.Pagination }
        ) {
            fragment.renderMessages()
        }

        // A false value means loading ended; the flag is cleared before refreshing so the deferred
        // refresh runs only once.
        if (!value && fragment.pendingReactiveRefresh) {
            fragment.pendingReactiveRefresh = false
            if (fragment.view != null && fragment.isAdded) {
                fragment.refreshData(false)
            }
        }
    }
}
