/*
 * Request body for binding an Apple identity. Gson writes each property under its annotated JSON
 * key.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Token, code and nonce are required, and the two account flags default to null.
 */
data class BindAppleRequest(
    @SerializedName("identity_token")
    val identityToken: String,
    @SerializedName("authorization_code")
    val authorizationCode: String,
    val nonce: String,
    @SerializedName("transfer_from_other_account")
    val transferFromOtherAccount: Boolean? = null,
    @SerializedName("accept_other_account_cannot_sign_in")
    val acceptOtherAccountCannotSignIn: Boolean? = null
)
