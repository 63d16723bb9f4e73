package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** OTP start 响应 data —— snake_case 字段名 + 显式 @SerializedName */
data class OtpStartData(
    val success: Boolean,
    val message: String,
    @SerializedName("id_token") val idToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_email") val userEmail: String
)
