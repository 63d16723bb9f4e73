/*
 * Every BoundDevicesState emission triggers a full DeviceStatusView render; the emitted state
 * object itself goes unused here.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.BoundDevicesState
import kotlinx.coroutines.flow.FlowCollector

internal class BoundDevicesStateCollector(private val v: DeviceStatusView) : FlowCollector<BoundDevicesState> {
    override suspend fun emit(value: BoundDevicesState) {
        v.render()
    }
}
