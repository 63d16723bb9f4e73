package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceRef
import kotlinx.coroutines.flow.FlowCollector

/**
 * On a device reference change: the header capsule renders again, or (for the home fragment) the
 * device file review count is refreshed.
 */
internal class DeviceRefCollector private constructor(
    private val v: DeviceStatusView?,
    private val fragment: HomeFragment?,
) : FlowCollector<DeviceRef?> {
    constructor(v: DeviceStatusView) : this(v, null)
    constructor(fragment: HomeFragment) : this(null, fragment)

    /**
     * Null and non-null references alike just trigger a full render; the review count is
     * refreshed for a non-null reference only, the reference itself being ignored.
     */
    override suspend fun emit(value: DeviceRef?) {
        v?.render()
        if (value != null) fragment?.refreshDeviceFileReviewCount()
    }
}
