/*
 * Device update request: device_mac is required, and every other field defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceUpdateRequest(
    val device_type: Int? = null,
    val device_mac: String,
    val device_battery: Int? = null,
    val device_firmware_ver: String? = null,
    val device_wifi_ver: String? = null
)
