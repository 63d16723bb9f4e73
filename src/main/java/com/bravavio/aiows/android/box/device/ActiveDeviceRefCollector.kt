/*
 * Ignores the emitted device reference and redraws the whole settings screen on each change.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveDeviceRefCollector(private val activity: DeviceSettingsActivity) : FlowCollector<DeviceRef?> {
    override suspend fun emit(value: DeviceRef?) {
        activity.renderAll()
    }
}
