package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * 批量接口返回结构。
 */
data class TelemetryBatchResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("data")
    val data: TelemetryBatchData? = null
)
