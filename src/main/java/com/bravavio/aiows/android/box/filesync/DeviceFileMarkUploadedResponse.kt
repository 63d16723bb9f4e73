/*
 * Gson-mapped server reply to a mark-uploaded request, carrying a success flag plus either an
 * optional data payload or an optional error.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.RecordingReimportContext

/**
 * Both data and error are nullable, so callers must null-check whichever one they read.
 */
data class DeviceFileMarkUploadedResponse(
    val success: Boolean,
    val data: Data? = null,
    val error: com.bravavio.aiows.android.common.network.bean.Error? = null
) {
    /**
     * Snake-case JSON keys map through SerializedName.
     */
    data class Data(
        val status: String? = null,
        @SerializedName("object_key") val objectKey: String? = null,
        @SerializedName("already_uploaded") val alreadyUploaded: Boolean = false,
        @SerializedName("reimport_context") val reimportContext: RecordingReimportContext? = null
    )
}
