/*
 * Redraws the whole screen on every current device emission, null included; the device info itself
 * is unread.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentDeviceCollector(private val activity: DeviceSettingsActivity) : FlowCollector<BleDeviceInfo?> {
    override suspend fun emit(value: BleDeviceInfo?) {
        activity.renderAll()
    }
}
