package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted time value. */
internal class ControlReadinessChangesCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Long> {
    /**
     * The time value is ignored, so render cost scales with how often the flow ticks.
     */
    override suspend fun emit(value: Long) { view.render() }
}
