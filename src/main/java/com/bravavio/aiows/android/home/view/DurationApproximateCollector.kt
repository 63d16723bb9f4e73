/*
 * On each approximate-duration flag, re-renders the view only while recording; the flag itself is
 * ignored.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class DurationApproximateCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (view.recordingManager.isRecording.value) view.render()
    }
}
