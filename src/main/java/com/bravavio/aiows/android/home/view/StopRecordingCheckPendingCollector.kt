/*
 * Re-renders the status view on every stop-check-pending emission, ignoring the value.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class StopRecordingCheckPendingCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { view.render() }
}
