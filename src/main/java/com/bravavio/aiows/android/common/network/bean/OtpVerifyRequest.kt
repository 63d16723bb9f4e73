package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * OTP verify 入参：email + 用户收到的 code。
 *
 * `client_instance_id` 可选，缺省为 null。
 */
data class OtpVerifyRequest(
    val email: String,
    val code: String,
    @SerializedName("client_instance_id") val clientInstanceId: String? = null
)
