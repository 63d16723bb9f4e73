package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

/**
 * data 部分
 */
data class TelemetryBatchData(
    @SerializedName("accepted") val accepted: Int = 0,
    @SerializedName("rejected") val rejected: Int = 0,
    @SerializedName("duplicates") val duplicates: Int = 0,
    @SerializedName("errors") val errors: List<TelemetryBatchError>? = null,
)
