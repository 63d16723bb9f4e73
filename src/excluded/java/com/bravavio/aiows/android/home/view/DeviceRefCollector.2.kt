package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceRef

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the device file review count whenever the device reference changes. */
private class DeviceRefCollector(private val fragment: HomeFragment) : FlowCollector<DeviceRef> {
    /**
     * The reference itself is ignored; each emission triggers a review count refresh.
     */
    override suspend fun emit(value: DeviceRef) {
        fragment.refreshDeviceFileReviewCount()
    }
}
