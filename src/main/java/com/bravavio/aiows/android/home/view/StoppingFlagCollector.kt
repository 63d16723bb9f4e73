package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted flag. */
internal class StoppingFlagCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    /**
     * The flag is ignored; repeated equal values still cause a render.
     */
    override suspend fun emit(value: Boolean) { view.render() }
}
