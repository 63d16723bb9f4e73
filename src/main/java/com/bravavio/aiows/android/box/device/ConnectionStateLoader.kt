/*
 * Sends connection state changes to ConnectionStateCollector; load suspends until the flow
 * completes.
 */
package com.bravavio.aiows.android.box.device

internal class ConnectionStateLoader(private val activity: DeviceSettingsActivity) {
    suspend fun load() {
        activity.bleDeviceManager.connectionState.collect(ConnectionStateCollector(activity))
    }
}
