/*
 * Forwards only the isLoading field of each paging state to the downstream collector, suspending
 * until that downstream emit returns.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 映射分页状态到加载中标记。
 */
class LoadingStateMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<HomeViewModel.PagingState> {
    override suspend fun emit(value: HomeViewModel.PagingState) {
        collector.emit(value.isLoading)
    }
}
