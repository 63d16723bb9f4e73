package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备期限权益列表。
 */
data class DeviceBenefitsResponse(
    @SerializedName("server_time")
    val serverTime: String? = null,
    @SerializedName("effective_plan")
    val effectivePlan: String? = null,
    @SerializedName("paid_plan")
    val paidPlan: String? = null,
    val items: List<DeviceBenefit>? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null
)
