/*
 * Passes each collected stream UI event to the chat fragment's handler.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.data.StreamUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class StreamEventCollector(private val fragment: ChatFragment) : FlowCollector<StreamUiEvent> {

    override suspend fun emit(event: StreamUiEvent) {
        // Events arriving while the fragment is detached or viewless are dropped, not queued.
        if (!fragment.isAdded || fragment.view == null) return
        fragment.handleStreamUiEvent(event)
    }
}
