/*
 * Re-renders the DeviceStatusView on each connection emission and keeps a deadline that holds a
 * short success state after a fresh connection.
 */
package com.bravavio.aiows.android.home.view

import android.os.SystemClock
import com.bravavio.aiows.android.box.device.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val v: DeviceStatusView) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // The state comes from the manager's active device, not from the emitted value.
        val current = v.bleDeviceManager.activeDeviceConnectionState()
        val previous = v.lastConnectionState
        // The state is stored before comparing, so only the first CONNECTED after a non-connected
        // state sets a deadline; for example, at elapsed 10_000 ms the deadline becomes 11_500.
        v.lastConnectionState = current
        if (current == ConnectionState.CONNECTED && previous != ConnectionState.CONNECTED) {
            // Newly connected: keep the success state for 1.5 s
            v.connectionSuccessDeadlineElapsedMs = SystemClock.elapsedRealtime() + 1_500L
        } else if (current != ConnectionState.CONNECTED) {
            // Any non-connected state clears the deadline.
            v.connectionSuccessDeadlineElapsedMs = 0L
        }
        v.render()
    }
}
