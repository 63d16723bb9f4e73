/*
 * Describes one grant of extra allowance: amounts granted, used, reserved, revoked and remaining,
 * plus an expiry kept as a raw string.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SubscriptionOverviewGrantBucket(
    val granted: Long? = null,
    val used: Long? = null,
    val reserved: Long? = null,
    val revoked: Long? = null,
    val remaining: Long? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
