/*
 * Applies each completion watchdog settlement to the chat fragment, then acknowledges it by its
 * epoch.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.data.CompletionWatchdogSettlement
import kotlinx.coroutines.flow.FlowCollector

internal class WatchdogCollector(private val fragment: ChatFragment) : FlowCollector<CompletionWatchdogSettlement?> {

    override suspend fun emit(settlement: CompletionWatchdogSettlement?) {
        // Null values, and settlements arriving without an attached view, are neither handled nor
        // acknowledged.
        if (settlement == null || !fragment.isAdded || fragment.view == null) return
        fragment.handleCompletionWatchdogSettlement(settlement)
        fragment.viewModel.acknowledgeCompletionWatchdog(settlement.epoch)
    }
}
