/*
 * Holds one transcript speaker parsed by Gson: who the speaker is, their role and its source, how
 * confident the naming is with alternative name candidates, and voiceprint enrollment state.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable with a null default, so a key absent from the JSON stays null.
 */
data class RawTranscriptSpeaker(
    val name: String? = null,
    val source: String? = null,
    @SerializedName("contact_card_id")
    val contactCardId: String? = null,
    @SerializedName("speaker_summary")
    val speakerSummary: String? = null,
    @SerializedName("possible_speaker_ids")
    val possibleSpeakerIds: List<String>? = null,
    @SerializedName("role")
    val role: String? = null,
    @SerializedName("role_display")
    val roleDisplay: String? = null,
    @SerializedName("name_confidence")
    val nameConfidence: String? = null,
    @SerializedName("name_candidates")
    val nameCandidates: List<SpeakerNameCandidate>? = null,
    @SerializedName("role_source")
    val roleSource: String? = null,
    @SerializedName("voiceprint_enroll_status")
    val voiceprintEnrollStatus: VoiceprintEnrollStatus? = null
) : Serializable
