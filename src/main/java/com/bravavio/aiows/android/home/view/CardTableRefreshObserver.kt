/*
 * Merges the card and card-file change flows and emits at most the latest value per 400 ms window.
 * Each sampled value goes to the collector that schedules a refresh.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample

/**
 * 合并卡和卡文件变化，统一调度首页重新加载。
 */
internal class CardTableRefreshObserver(
    private val fragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        merge(
            fragment.cardRepository.observeCardChanges(),
            fragment.cardRepository.observeCardFileChanges()
        ).sample(400L)
            .collect(CardTableChangeCollector(fragment))
    }
}
