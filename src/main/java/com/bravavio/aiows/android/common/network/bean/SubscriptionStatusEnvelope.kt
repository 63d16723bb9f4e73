package com.bravavio.aiows.android.common.network.bean

/** Wraps a [SubscriptionStatusResponse] together with a success flag. */
data class SubscriptionStatusEnvelope(
    val success: Boolean = false,
    val data: SubscriptionStatusResponse? = null,
)
