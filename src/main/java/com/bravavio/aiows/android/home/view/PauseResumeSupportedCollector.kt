package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted flag. */
internal class PauseResumeSupportedCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    /**
     * The flag is ignored; every emission causes one render.
     */
    override suspend fun emit(value: Boolean) { view.render() }
}
