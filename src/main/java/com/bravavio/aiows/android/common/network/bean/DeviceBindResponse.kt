package com.bravavio.aiows.android.common.network.bean

/**
 * 响应模型
 */
data class DeviceBindResponse(
    val success: Boolean,
    val data: DeviceBindData? = null,
    val error: ErrorDetail? = null,
)
