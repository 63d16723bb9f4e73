package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted recording flag. */
internal class RecordingAuthorityPendingCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    /**
     * The value is ignored; every emission triggers a full render, so duplicate flags still
     * re-render.
     */
    override suspend fun emit(value: Boolean) { view.render() }
}
