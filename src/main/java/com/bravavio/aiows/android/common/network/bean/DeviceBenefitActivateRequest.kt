package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** 激活设备期限权益请求体 */
data class DeviceBenefitActivateRequest(
    @SerializedName("device_id")
    val deviceId: Int
)
