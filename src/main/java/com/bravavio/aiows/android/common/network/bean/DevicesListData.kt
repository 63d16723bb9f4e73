/*
 * Device list payload: the devices plus resume_device_id, which is null when absent.
 */
package com.bravavio.aiows.android.common.network.bean

data class DevicesListData(
    val device_list: List<DeviceItem>,
    val resume_device_id: Int? = null
)
