package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** Revokes the given refresh token on the server. */
data class LogoutRequest(
    @SerializedName("refresh_token") val refreshToken: String,
)
