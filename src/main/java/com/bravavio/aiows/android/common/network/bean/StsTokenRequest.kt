/*
 * Describes an upload for an STS token request by protocol, id and content type.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * recordingSessionId has no SerializedName, so Gson uses the key recordingSessionId, unlike the
 * snake_case keys beside it.
 */
data class StsTokenRequest(
    val recordingSessionId: String? = null,
    @SerializedName("upload_protocol") val uploadProtocol: String? = null,
    @SerializedName("upload_id") val uploadId: String? = null,
    @SerializedName("content_type") val contentType: String? = null,
)
