/*
 * A cold Flow wrapper: each collect subscribes to the upstream paging flow and passes every state
 * through a mapper that emits its isLoading flag.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将分页状态映射为加载中标记。
 */
class LoadingStateFlow(
    private val upstream: Flow<HomeViewModel.PagingState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LoadingStateMapCollector(collector))
    }
}
