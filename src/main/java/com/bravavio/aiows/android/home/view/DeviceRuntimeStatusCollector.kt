/*
 * Re-renders the DeviceStatusView whenever a runtime status arrives, including null, ignoring the
 * status itself.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceRuntimeStatusCollector(private val v: DeviceStatusView) : FlowCollector<DeviceRuntimeStatus?> {
    override suspend fun emit(value: DeviceRuntimeStatus?) {
        v.render()
    }
}
