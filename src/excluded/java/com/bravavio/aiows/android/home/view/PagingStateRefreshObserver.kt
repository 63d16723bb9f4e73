/*
 * Collects the loading flag derived from the view model's paging state, dropping repeated values
 * so the collector runs only on real loading transitions.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 监听分页加载完成，补齐可见卡片的状态刷新。
 */
internal class PagingStateRefreshObserver(
    private val fragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        LoadingStateFlow(fragment.homeViewModel.pagingState)
            .distinctUntilChanged()
            .collect(LoadingStateRefreshCollector(fragment))
    }
}
