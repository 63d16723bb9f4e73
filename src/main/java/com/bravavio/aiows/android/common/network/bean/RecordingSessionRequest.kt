/*
 * Describes a recording session for Gson serialization: device MAC, session key, rtc settings and
 * segments, plus optional long-recording and reimport fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * recordingSource defaults to 3, and every nullable field defaults to null, which Gson leaves out
 * of the JSON unless serializeNulls is enabled.
 */
data class RecordingSessionRequest(
    @SerializedName("device_mac")
    val deviceMac: String,
    @SerializedName("session_key")
    val sessionKey: String,
    val rtc: RecordingSessionRtc,
    val segments: List<RecordingSessionSegment>,
    @SerializedName("recording_source")
    val recordingSource: Int = 3,
    @SerializedName("confirm_long_recording")
    val confirmLongRecording: Boolean? = null,
    @SerializedName("reimport_request_id")
    val reimportRequestId: String? = null,
    @SerializedName("source_card_id")
    val sourceCardId: String? = null,
    @SerializedName("reimport_scope")
    val reimportScope: String? = null,
    @SerializedName("source_reference")
    val sourceReference: String? = null,
    @SerializedName("source_locator")
    val sourceLocator: String? = null
)
