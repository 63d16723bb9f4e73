/*
 * The emitted device reference is ignored; each change only triggers a re-render of the MR20 day
 * preview from the fragment's state.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceRef

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceRefPreviewCollector(private val fragment: HomeFragment) : FlowCollector<DeviceRef?> {
    override suspend fun emit(value: DeviceRef?) {
        fragment.renderMr20DayPreview()
    }
}
