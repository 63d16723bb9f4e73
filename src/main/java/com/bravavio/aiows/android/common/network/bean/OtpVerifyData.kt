package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * OTP verify 响应 data（id_token / refresh_token / user_id）。
 *
 * account_status / recoverable_until 可缺省；account_status 可能为
 * [ACCOUNT_STATUS_PENDING_DELETION]。
 */
data class OtpVerifyData(
    @SerializedName("id_token") val idToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Int?,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("account_status") val accountStatus: String? = null,
    @SerializedName("recoverable_until") val recoverableUntil: String? = null
)
