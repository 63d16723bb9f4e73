package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备期限权益项。
 * 时间字段为服务器返回的原始字符串。
 */
data class DeviceBenefit(
    @SerializedName("benefit_id")
    val benefitId: String? = null,
    @SerializedName("device_id")
    val deviceId: Int? = null,
    @SerializedName("device_name")
    val deviceName: String? = null,
    @SerializedName("device_type")
    val deviceType: Int? = null,
    val source: String? = null,
    val status: String? = null,
    @SerializedName("starts_at")
    val startsAt: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    @SerializedName("remaining_seconds")
    val remainingSeconds: Long? = null,
    val transferable: Boolean? = null
)
