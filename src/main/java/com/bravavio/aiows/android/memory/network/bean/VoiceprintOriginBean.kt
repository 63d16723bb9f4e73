/*
 * Gson-mapped voiceprint enrollment data for one origin: audio availability, timestamps kept as
 * unparsed strings, and segment and source card counts defaulting to zero.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintOriginBean(
    @SerializedName("audio_available")
    val audioAvailable: Boolean = false,
    @SerializedName("enrolled_at")
    val enrolledAt: String? = null,
    @SerializedName("last_meeting_at")
    val lastMeetingAt: String? = null,
    @SerializedName("segment_count")
    val segmentCount: Int = 0,
    @SerializedName("source_card_count")
    val sourceCardCount: Int = 0
)
