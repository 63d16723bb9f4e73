/*
 * Describes one speaker as Gson reads it: counts, total duration, linked card ids, role and name
 * candidates, each mapped from its snake_case JSON key.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PersonData(
    @SerializedName("speaker_id")
    var speakerId: String?,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("speech_count")
    var speechCount: Int? = null,
    @SerializedName("total_duration")
    var totalDuration: Long? = null,
    @SerializedName("contact_card_id")
    var contactCardId: String? = null,
    @SerializedName("speaker_summary")
    var speakerSummary: String? = null,
    @SerializedName("fact_card_ids")
    var factCardIds: List<String>? = null,
    @SerializedName("possible_speaker_ids")
    var possibleSpeakerIds: List<String>? = null,
    @SerializedName("role")
    var role: String? = null,
    @SerializedName("role_display")
    var roleDisplay: String? = null,
    @SerializedName("name_confidence")
    var nameConfidence: String? = null,
    @SerializedName("name_candidates")
    var nameCandidates: List<SpeakerNameCandidate>? = null,
    @SerializedName("source")
    var source: String? = null,
    @SerializedName("role_source")
    var roleSource: String? = null,

    /**
     * 目前选中的自己（不参与序列化）
     */
    @Transient
    val currentSelfLabel: String? = null
) : Serializable
