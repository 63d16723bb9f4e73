/*
 * Collects the manager's active device reference flow, so load suspends until that flow completes.
 */
package com.bravavio.aiows.android.box.device

internal class ActiveDeviceRefLoader(private val activity: DeviceSettingsActivity) {
    suspend fun load() {
        activity.bleDeviceManager.activeDeviceRef.collect(ActiveDeviceRefCollector(activity))
    }
}
