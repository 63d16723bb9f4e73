/*
 * Describes the recording session behind a result: how many segments it has and how many are
 * missing or available, plus optional reimport, source and time details. Gson fills it from
 * snake_case keys named by each SerializedName. Every field after processingNote defaults to null,
 * so Kotlin callers can leave those out. Serializable lets the whole object be passed as one
 * value.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Through Gson's reflective path, absent segmentCount or missingSegmentCount keys read as 0
 * because they are primitive Int. Nullable fields stay null. partial has no SerializedName, so its
 * JSON key is partial itself.
 */
data class RecordingContext(
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("session_key")
    val sessionKey: String?,
    @SerializedName("time_quality")
    val timeQuality: String?,
    @SerializedName("recorded_end_time")
    val recordedEndTime: Long?,
    @SerializedName("segment_count")
    val segmentCount: Int,
    @SerializedName("missing_segment_count")
    val missingSegmentCount: Int,
    @SerializedName("recording_mode")
    val recordingMode: String?,
    @SerializedName("processing_note")
    val processingNote: String?,
    @SerializedName("available_segment_count")
    val availableSegmentCount: Int? = null,
    @SerializedName("duration_is_partial")
    val durationIsPartial: Boolean? = null,
    @SerializedName("instance_locator")
    val instanceLocator: String? = null,
    @SerializedName("reimport_request_id")
    val reimportRequestId: String? = null,
    @SerializedName("source_card_id")
    val sourceCardId: String? = null,
    @SerializedName("reimport_scope")
    val reimportScope: String? = null,
    @SerializedName("source_reference")
    val sourceReference: String? = null,
    @SerializedName("source_locator")
    val sourceLocator: String? = null,
    @SerializedName("is_whole_session")
    val isWholeSession: Boolean? = null,
    val partial: Boolean? = null,
    @SerializedName("rtc_start_raw")
    val rtcStartRaw: String? = null,
    @SerializedName("time_zone")
    val timeZone: String? = null
): Serializable
