/*
 * Java-Serializable bundle linking a record to a raw transcript, card references, a device file
 * key and a recording session; only recordingSessionId is read-only.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LinksData(
    @SerializedName("raw_transcript_id") var rawTranscriptId: String? = null,
    @SerializedName("card_refs") var cardRefs: List<CardRefData>? = null,
    @SerializedName("device_file_key") var deviceFileKey: String? = null,
    @SerializedName("recording_session_id") val recordingSessionId: String? = null,
) : Serializable
