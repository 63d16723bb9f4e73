/*
 * Re-renders on each duration tick, but only while recording; the duration value is unused.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingDurationCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (view.recordingManager.isRecording.value) view.render()
    }
}
