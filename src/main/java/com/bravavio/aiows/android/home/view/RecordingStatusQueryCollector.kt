package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.recording.RecordingStatusQuery

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted recording status query. */
internal class RecordingStatusQueryCollector(
    private val view: DeviceStatusView,
) : FlowCollector<RecordingStatusQuery> {
    /**
     * The query contents are ignored; each emission only prompts the view to re-read its state in
     * render.
     */
    override suspend fun emit(value: RecordingStatusQuery) { view.render() }
}
