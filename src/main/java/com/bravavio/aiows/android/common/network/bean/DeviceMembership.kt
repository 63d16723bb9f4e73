package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Device membership info
 */
data class DeviceMembership(
    val active: Boolean? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null
)
