/*
 * Models a Gson-read reply that carries temporary upload credentials: a success flag, an optional
 * data payload and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class StsTokenResponse(
    val success: Boolean,
    val data: StsTokenData?,
    val error: com.bravavio.aiows.android.common.network.bean.Error?
) {
    /**
     * Credentials and token are declared non-null, while bucket, endpoint and the snake_case
     * upload fields are nullable; keys without a SerializedName match the property name.
     */
    data class StsTokenData(
        @SerializedName("access_key_id") val accessKeyId: String,
        @SerializedName("access_key_secret") val accessKeySecret: String,
        @SerializedName("security_token") val securityToken: String,
        val expiration: String,
        val bucket: String?,
        val endpoint: String?,
        @SerializedName("upload_protocol") val uploadProtocol: String? = null,
        @SerializedName("upload_id") val uploadId: String? = null,
        @SerializedName("object_key") val objectKey: String? = null,
        @SerializedName("content_type") val contentType: String? = null,
        @SerializedName("reimport_context") val reimportContext: RecordingReimportContext? = null
    )
}
