/*
 * Request body for binding a Google account: an ID token and nonce, plus two optional consent
 * flags.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * The two flags default to null, so callers can leave them unset.
 */
data class BindGoogleRequest constructor(
    @SerializedName("id_token")
    val idToken: String,
    val nonce: String,
    @SerializedName("transfer_from_other_account")
    val transferFromOtherAccount: Boolean? = null,
    @SerializedName("accept_other_account_cannot_sign_in")
    val acceptOtherAccountCannotSignIn: Boolean? = null,
)
