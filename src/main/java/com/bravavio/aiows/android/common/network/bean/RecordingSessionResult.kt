/*
 * Holds a recording-session response read from JSON with Gson, where each SerializedName maps a
 * snake_case key onto a camelCase property.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, only sessionId, cardId, state and manifestHash must be given. cardDeleted
 * falls back to false and every other field to null, so callers null-check the reimport, source
 * and time fields.
 */
data class RecordingSessionResult(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("card_id") val cardId: String,
    val state: String,
    @SerializedName("manifest_hash") val manifestHash: String,
    @SerializedName("card_deleted") val cardDeleted: Boolean = false,
    @SerializedName("reimport_request_id") val reimportRequestId: String? = null,
    @SerializedName("source_card_id") val sourceCardId: String? = null,
    val applied: Boolean? = null,
    @SerializedName("time_quality") val timeQuality: String? = null,
    @SerializedName("meeting_time_ms") val meetingTimeMs: Long? = null,
    @SerializedName("physical_hash") val physicalHash: String? = null,
    @SerializedName("instance_locator") val instanceLocator: String? = null,
    @SerializedName("reimport_scope") val reimportScope: String? = null,
    @SerializedName("source_reference") val sourceReference: String? = null,
    @SerializedName("source_locator") val sourceLocator: String? = null,
)
