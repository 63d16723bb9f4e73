/*
 * On each control-channel release, re-queries recording status with authority for a deferred
 * session, but only while that session is still current.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlinx.coroutines.flow.FlowCollector

internal class ControlChannelReleaseCollector(
    private val manager: RecordingManager,
    private val bleDeviceManager: BleDeviceManager,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val controlSession = manager.deferredRecordingStatusSession ?: return
        // A deferred session from an older connection fails either equality check and is skipped.
        if (controlSession == manager.recordingControlSession &&
            controlSession == bleDeviceManager.currentDeviceControlSession() &&
            manager._recordingAuthorityPending.value
        ) {
            manager.queryDeviceRecordingStatus(true)
        }
    }
}
