/*
 * Collects the view model's sample-card signal, passing each card list to the collector that
 * decides whether the home list needs a refresh.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.CoroutineScope

/**
 * 监听示例卡信号变化，决定是否重建首页列表。
 */
internal class SampleCardsRenderObserver(
    private val fragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.homeViewModel.sampleCardsSignal.collect(SampleCardsRenderCollector(fragment))
    }
}
