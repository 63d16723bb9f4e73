package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.recording.PauseResumeArbiter

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the status view on every emitted pending pause/resume request. */
internal class PauseResumePendingCollector(
    private val view: DeviceStatusView,
) : FlowCollector<PauseResumeArbiter.Pending> {
    /**
     * The pending request is ignored; render must read whatever state it needs itself.
     */
    override suspend fun emit(value: PauseResumeArbiter.Pending) { view.render() }
}
