package com.bravavio.aiows.android.common.network.bean

/**
 * Device key response
 */
data class DeviceKeyResponse(
    val success: Boolean,
    val data: DeviceKeyData? = null,
    val error: ErrorResponse? = null
)
