/*
 * Models the JSON reply to a device-file status lookup, read through Gson: a success flag, an
 * optional list of per-key items and an optional error. Each item holds one key's state on the
 * server, with snake_case JSON names mapped by SerializedName. The recording source and both
 * manifest fields are read through custom JSON adapters instead of plain field mapping.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.Error
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter

/**
 * Per-key server status for the requested device_file_keys.
 */
data class DeviceFileStatusResponse
    /**
     * data and error are nullable and default to null, so a reply lacking either field leaves it
     * null; success has no default and must be given when built in code.
     */
    constructor(
        val success: Boolean,
        val data: List<Item>? = null,
        val error: Error? = null,
    ) {
        // Every field is nullable with a null default, so a field the server leaves out stays null
        // and readers must treat it as unknown. recordingSessionManifest and
        // recordingInstanceManifest share one adapter that produces a RecordingSessionRequest, and
        // recordingSource becomes an Int through its own adapter.
        data class Item
            constructor(
                @SerializedName("device_file_key") val deviceFileKey: String? = null,
                val status: String? = null,
                @SerializedName("card_id") val cardId: String? = null,
                @SerializedName("object_key") val objectKey: String? = null,
                @SerializedName("file_size") val fileSize: Long? = null,
                @SerializedName("updated_at") val updatedAt: String? = null,
                @JsonAdapter(RecordingSourceAdapter::class)
                @SerializedName("recording_source") val recordingSource: Int? = null,
                @SerializedName("card_deleted") val cardDeleted: Boolean? = null,
                @JsonAdapter(RecordingSessionRecoveryHintAdapter::class)
                @SerializedName("recording_session_manifest") val recordingSessionManifest: RecordingSessionRequest? = null,
                @SerializedName("member_transcription_state") val memberTranscriptionState: String? = null,
                @SerializedName("source_instance_locator") val sourceInstanceLocator: String? = null,
                @SerializedName("instance_locator") val instanceLocator: String? = null,
                @SerializedName("source_card_id") val sourceCardId: String? = null,
                @SerializedName("source_reference") val sourceReference: String? = null,
                @SerializedName("source_locator") val sourceLocator: String? = null,
                @SerializedName("confirmation_locked") val confirmationLocked: Boolean? = null,
                @SerializedName("confirmation_manifest_hash") val confirmationManifestHash: String? = null,
                @SerializedName("awaiting_audio") val awaitingAudio: Boolean? = null,
                val accepted: Boolean? = null,
                @JsonAdapter(RecordingSessionRecoveryHintAdapter::class)
                @SerializedName("recording_instance_manifest") val recordingInstanceManifest: RecordingSessionRequest? = null,
            )
    }
