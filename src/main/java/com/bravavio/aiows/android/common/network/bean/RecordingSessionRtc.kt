/*
 * Describes an RTC reading sent as JSON.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers may omit timeQuality, which becomes "unknown", and timeZone, which becomes null.
 */
data class RecordingSessionRtc(
    @SerializedName("start_raw") val startRaw: String,
    @SerializedName("time_quality") val timeQuality: String = "unknown",
    @SerializedName("time_zone") val timeZone: String? = null,
)
