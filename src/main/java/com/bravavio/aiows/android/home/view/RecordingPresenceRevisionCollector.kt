package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted time value. */
internal class RecordingPresenceRevisionCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Long> {
    /**
     * The emitted value is ignored; each tick only prompts a full render.
     */
    override suspend fun emit(value: Long) { view.render() }
}
