/*
 * Pairs an upload id with its reimport context, serialized by Gson under the snake_case keys
 * upload_id and reimport_context.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingReimportStsRequest(
    @SerializedName("upload_id")
    val uploadId: String,
    @SerializedName("reimport_context")
    val context: RecordingReimportContext
)
