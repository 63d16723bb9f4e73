/*
 * Clears the view's recording acknowledgement on every recording-flag emission, true or false.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingFlagAckClearCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { view.clearRecordingAck() }
}
