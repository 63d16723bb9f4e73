/*
 * Wraps the overview response with a success flag, and data may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class SubscriptionOverviewEnvelope(
    val success: Boolean = false,
    val data: SubscriptionOverviewResponse? = null
)
