package com.bravavio.aiows.android.common.network.bean

/** Reference prices per plan in the given [currency]. */
data class SubscriptionReferencePrices(
    val currency: String? = null,
    val pro: SubscriptionReferencePlanPrices? = null,
    val max: SubscriptionReferencePlanPrices? = null,
)
