/*
 * Forwards each connection state to the settings screen and, once it is CONNECTED, then refreshes
 * the recording mode.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val activity: DeviceSettingsActivity) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        activity.onConnectionStateChanged(value)
        if (value == ConnectionState.CONNECTED) {
            activity.refreshRecordingMode()
        }
    }
}
