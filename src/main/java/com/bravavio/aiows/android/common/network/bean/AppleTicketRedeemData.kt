package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * @param identityToken Apple identity_token
 * @param state OAuth state
 */
data class AppleTicketRedeemData(
    @SerializedName("identity_token") val identityToken: String? = null,
    @SerializedName("authorization_code") val authorizationCode: String? = null,
    val state: String? = null
)
