/*
 * Handles each recovery event like a normal stream event, then acknowledges its ticket to the view
 * model.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.data.StreamUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class StreamRecoveryCollector(private val fragment: ChatFragment) : FlowCollector<StreamUiEvent.Recovery?> {

    override suspend fun emit(event: StreamUiEvent.Recovery?) {
        if (event == null || !fragment.isAdded || fragment.view == null) return
        fragment.handleStreamUiEvent(event)
        // Runs only after handling, so skipped events stay unacknowledged.
        fragment.viewModel.acknowledgeStreamRecovery(event.ticket)
    }
}
