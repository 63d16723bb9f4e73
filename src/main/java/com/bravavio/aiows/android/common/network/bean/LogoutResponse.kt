package com.bravavio.aiows.android.common.network.bean

/**
 * 登出结果
 */
data class LogoutResponse(
    val success: Boolean,
    val message: String? = null,
    val data: LogoutData? = null
)
