/*
 * Carries a Google ID token and its nonce, serialized with snake_case keys, plus an optional
 * client instance id.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class GoogleAuthRequest(
    @SerializedName("id_token")
    val idToken: String,
    val nonce: String,
    @SerializedName("client_instance_id") val clientInstanceId: String? = null
)
