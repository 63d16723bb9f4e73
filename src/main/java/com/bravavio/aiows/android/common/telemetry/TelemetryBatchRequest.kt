package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * 批量 ingestion 入参。
 */
data class TelemetryBatchRequest(
    @SerializedName("events")
    val events: List<TelemetryEvent>,
    @SerializedName("client_info")
    val clientInfo: TelemetryClientInfo
)
