/*
 * Holds one piece of transcript text with its timing, ordering index, finality flag and speaker
 * details, mapped for Gson and Java-serializable.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The three speaker fields default to null, so Kotlin callers may leave them out when building a
 * segment.
 */
data class TranscriptSegment(
    // 序列化为 snake_case,反序列化同时接受 camelCase
    @SerializedName(value = "begin_time", alternate = ["beginTime"])
    val beginTime: Long,
    val content: String,
    val index: Int,
    @SerializedName(value = "is_final", alternate = ["isFinal"])
    val isFinal: Boolean,
    val speaker: String,
    val time: Long,
    @SerializedName(value = "original_speaker_id", alternate = ["originalSpeakerId"])
    val originalSpeakerId: String? = null,
    @SerializedName(value = "speaker_role", alternate = ["speakerRole"])
    val speakerRole: String? = null,
    @SerializedName(value = "speaker_name", alternate = ["speakerName"])
    val speakerName: String? = null
) : Serializable
