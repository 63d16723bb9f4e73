package com.bravavio.aiows.android.home.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.Error
import com.bravavio.aiows.android.common.network.bean.RecordingReimportContext
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter

/**
 * Envelope for a file sync reply. The data and error properties are declared non-null, but Gson
 * builds objects without running Kotlin null checks, so a reply missing either key can still leave
 * them null at runtime.
 */
data class FileSyncResponse(
    val success: Boolean,
    val data: FileSyncBean,
    val error: Error
) {
    data class FileSyncBean(
        // Upload URL.
        // Type: String.
        val upload_url: String? = null,
        // Cloud object key.
        // Type: String.
        val object_key: String? = null,
        // Upload identifier.
        // Type: String.
        @SerializedName("upload_id")
        val uploadId: String? = null,
        @SerializedName("reimport_context")
        val reimportContext: RecordingReimportContext? = null,
        // URL expiration time.
        // Type: String.
        val expires_at: String? = null,
        // Current file status returned by server.
        // Type: String.
        val status: String? = null,
        val already_uploaded: Boolean = false,
        val card_id: String? = null,
        @JsonAdapter(RecordingSourceAdapter::class)
        @SerializedName("recording_source")
        val recordingSource: Int? = null,
        @SerializedName("content_type")
        val contentType: String? = null
    )
}
