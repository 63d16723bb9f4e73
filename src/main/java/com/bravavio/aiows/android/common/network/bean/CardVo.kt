/*
 * Describes one card as decoded by Gson from a network response. Unannotated properties use their
 * JSON key names as written. Annotated ones map snake_case keys onto camelCase names, and two
 * fields go through custom type adapters.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Title and speaker override fields also accept hyphenated keys through alternate names. Because
 * nullSafe is false, ServerReadAtAdapter also receives an explicit JSON null for read_at. Java
 * serialization needs every nested type to be Serializable too.
 */
data class CardVo(
    val card_type: String?,
    val type: String?,
    var user_id: String,
    var card_id: String,
    var title: String?,
    val created_at: String,
    val updated_at: String?,
    val embedding: String?,
    var payload: Payload,
    @SerializedName("recording_source")
    @JsonAdapter(RecordingSourceAdapter::class)
    val recordingSource: Int? = null,
    @SerializedName("day_view_eligible")
    val dayViewEligible: Boolean? = null,
    @SerializedName("read_at")
    @JsonAdapter(value = ServerReadAtAdapter::class, nullSafe = false)
    val serverReadAt: ServerReadAt? = null,
    @SerializedName("day_view_state")
    val dayViewState: String? = null,
    @SerializedName("day_display")
    val dayDisplay: RecordingDayDisplay? = null,
    @SerializedName(value = "title_automatic", alternate = ["title-automatic"])
    val titleAutomatic: Boolean? = null,
    @SerializedName(value = "speaker_id_override", alternate = ["speaker-id-override"])
    val speakerIdOverride: String? = null,
    @SerializedName("updated")
    val mutationUpdated: Int? = null,
    @SerializedName("confirmed_self_speaker_labels")
    val confirmedSelfSpeakerLabels: List<ConfirmedSelfSpeakerLabel>? = null,
    @SerializedName("processing_stage")
    val processingStage: String? = null
) : Serializable
