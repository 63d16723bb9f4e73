/*
 * Gson model of a translation anchor; every field defaults to null, and the snake_case JSON names
 * map to the ids and the start and end millisecond offsets.
 */
package com.bravavio.aiows.android.trans.translation

import com.google.gson.annotations.SerializedName

data class TranslationAnchor(
    val ordinal: Int? = null,
    @SerializedName("task_id") val taskId: String? = null,
    @SerializedName("raw_transcript_id") val rawTranscriptId: String? = null,
    @SerializedName("segment_id") val segmentId: String? = null,
    @SerializedName("start_ms") val startMs: Long? = null,
    @SerializedName("end_ms") val endMs: Long? = null
)
