package com.bravavio.aiows.android.common.network.bean

/**
 * 响应模型
 */
data class DeviceBindingStatusResponse(
    val success: Boolean,
    val data: BindingStatusData? = null,
    val error: ErrorDetail? = null,
)
