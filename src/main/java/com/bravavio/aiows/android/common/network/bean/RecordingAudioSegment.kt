/*
 * Holds one audio segment of a recording, read by Gson from snake_case JSON keys and made
 * Serializable so the object can be passed whole.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson's reflective path builds this without calling the constructor, so a missing state key
 * leaves it null despite its type.
 */
data class RecordingAudioSegment(
    val sequence: Int,
    val state: String,
    @SerializedName("duration_ms")
    val durationMs: Long,
    @SerializedName("session_offset_ms")
    val sessionOffsetMs: Long,
    @SerializedName("audio_offset_ms")
    val audioOffsetMs: Long?,
    @SerializedName("device_file_key")
    val deviceFileKey: String? = null,
    @SerializedName("file_name")
    val fileName: String? = null,
    @SerializedName("duration_source")
    val durationSource: String? = null
): Serializable
