package com.bravavio.aiows.android.common.network.bean

/**
 * Device key data
 */
data class DeviceKeyData(
    val device_key: String // Device secret key
)
