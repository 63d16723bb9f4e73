/*
 * Collects control readiness changes from the device manager; load suspends until collection ends.
 */
package com.bravavio.aiows.android.box.device

internal class ControlReadinessLoader(private val activity: DeviceSettingsActivity) {
    suspend fun load() {
        activity.bleDeviceManager.controlReadinessChanges.collect(ControlReadinessCollector(activity))
    }
}
