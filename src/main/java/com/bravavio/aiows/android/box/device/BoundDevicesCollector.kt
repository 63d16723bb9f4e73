/*
 * Redraws the whole settings screen whenever the bound device list emits, without reading the list
 * itself.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class BoundDevicesCollector(private val activity: DeviceSettingsActivity) : FlowCollector<List<BoundDeviceSummary>> {
    override suspend fun emit(value: List<BoundDeviceSummary>) {
        activity.renderAll()
    }
}
