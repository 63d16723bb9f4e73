package com.bravavio.aiows.android.common.network.bean

/**
 * Unbind device response
 */
data class DeviceUnbindResponse(
    val success: Boolean,
    val data: DeviceUnbindData? = null,
    val error: ErrorResponse? = null
)
