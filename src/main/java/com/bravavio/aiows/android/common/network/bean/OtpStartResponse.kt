package com.bravavio.aiows.android.common.network.bean

/** OTP start 响应 */
data class OtpStartResponse(
    val success: Boolean,
    val message: String? = "",
    val data: OtpStartData? = null,
)
