package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data container for the raw transcript payload.
 *
 * JSON field names use snake_case.
 *
 * All fields default to null.
 *
 * @param userId The identifier of the user who owns or recorded the transcript, if present.
 * @param rawTranscriptId The unique identifier assigned to this raw transcript.
 * @param providerMetadata Metadata about the provider that produced the transcript.
 * @param origin The origin or source from which the transcript data was captured.
 * @param speakers Mapping of speaker identifiers to their detailed information.
 * @param audioRef Reference information for any associated raw audio resource.
 * @param segments List of transcript segments.
 * @param version Version of the transcript data.
 * @param createdAt Timestamp describing when the transcript data was created.
 * @param resultingCardId Identifier of any derived card associated with the transcript, if present.
 * @param editVersion Edit version of the transcript.
 */
data class RawTranscriptData(
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("raw_transcript_id") val rawTranscriptId: String? = null,
    @SerializedName("provider_metadata") val providerMetadata: RawTranscriptProviderMetadata? = null,
    val origin: String? = null,
    val speakers: Map<String, RawTranscriptSpeaker>? = null,
    @SerializedName("audio_ref") val audioRef: AudioRefData? = null,
    val segments: List<RawTranscriptSegment>? = null,
    val version: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("resulting_card_id") val resultingCardId: String? = null,
    @SerializedName("edit_version") val editVersion: String? = null
) : Serializable
