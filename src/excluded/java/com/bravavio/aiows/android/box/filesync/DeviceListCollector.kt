/*
 * Re-renders the import task screen each time the bound-device list changes, but only once a task
 * is shown; the list itself is ignored.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BoundDeviceSummary

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceListCollector(
    private val activity: ImportTaskActivity,
) : FlowCollector<List<BoundDeviceSummary>> {
    override suspend fun emit(list: List<BoundDeviceSummary>) {
        if (activity.task != null) activity.render()
    }
}
