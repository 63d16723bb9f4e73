/*
 * Re-renders the DeviceStatusView on each BleDeviceInfo emission, null included, without reading
 * the emitted info.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class BleDeviceInfoCollector(private val v: DeviceStatusView) : FlowCollector<BleDeviceInfo?> {
    override suspend fun emit(value: BleDeviceInfo?) {
        v.render()
    }
}
