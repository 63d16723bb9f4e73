package com.bravavio.aiows.android.common.network.bean

/**
 * Unbind device request
 */
data class DeviceUnbindRequest(
    val device_type: Int? = null,
    val device_mac: String,
    val device_id: Int? = null // Device id
)
