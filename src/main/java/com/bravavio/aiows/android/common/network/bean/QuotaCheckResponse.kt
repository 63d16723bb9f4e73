package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 配额检查响应
 */
data class QuotaCheckResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: QuotaCheckData?
) : Serializable
