/*
 * Gson-mapped learning status for one voiceprint origin, pairing stable and candidate counts with
 * the raw status string.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintOriginStatusBean(
    // 保留原始状态字符串，由 state 解析为 VoiceprintLearningState。
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("stable_segment_count")
    val stableSegmentCount: Int = 0,
    @SerializedName("stable_source_card_count")
    val stableSourceCardCount: Int = 0,
    @SerializedName("candidate_source_card_count")
    val candidateSourceCardCount: Int = 0,
    @SerializedName("candidate_last_meeting_at")
    val candidateLastMeetingAt: String? = null
) {
    /**
     * Recomputed on each access from status rather than stored, so it always follows the current
     * string.
     */
    val state: VoiceprintLearningState
        get() = VoiceprintLearningState.parse(status)
}
