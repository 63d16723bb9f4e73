package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceRef
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceRefCollector(private val v: DeviceStatusView) : FlowCollector<DeviceRef?> {
    /**
     * Null and non-null references alike just trigger a full render.
     */
    override suspend fun emit(value: DeviceRef?) {
        v.render()
    }
}
