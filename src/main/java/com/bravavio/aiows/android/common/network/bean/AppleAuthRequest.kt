/*
 * Holds Apple sign-in values for Gson under snake_case keys; nonce keeps its own name, and client
 * instance id defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class AppleAuthRequest(
    @SerializedName("identity_token") val identityToken: String,
    @SerializedName("authorization_code") val authorizationCode: String,
    val nonce: String,
    @SerializedName("client_instance_id") val clientInstanceId: String? = null
)
