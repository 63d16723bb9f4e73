/*
 * Re-renders on every connection state change; render asks the device manager for link readiness
 * and the current device instead of using the emitted state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val activity: ImportTaskActivity,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        activity.render()
    }
}
