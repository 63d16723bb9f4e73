/*
 * Gson-mapped error entry pairing an event index (default -1) with an optional code.
 */
package com.bravavio.aiows.android.common.telemetry

import com.google.gson.annotations.SerializedName

data class TelemetryBatchError(
    @SerializedName("index")
    val index: Int = -1,
    @SerializedName("code")
    val code: String? = null
)
