/*
 * Refreshes only the file entry availability on each bound devices state, ignoring the state's
 * contents.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class BoundDevicesStateCollector(private val activity: DeviceSettingsActivity) : FlowCollector<BoundDevicesState> {
    override suspend fun emit(value: BoundDevicesState) {
        activity.renderFileEntryAvailability()
    }
}
