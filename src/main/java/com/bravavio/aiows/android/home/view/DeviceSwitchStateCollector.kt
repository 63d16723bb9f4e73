/*
 * Each DeviceSwitchState emission causes the DeviceStatusView to render again; the state value is
 * not read.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceSwitchState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSwitchStateCollector(private val v: DeviceStatusView) : FlowCollector<DeviceSwitchState> {
    override suspend fun emit(value: DeviceSwitchState) {
        v.render()
    }
}
