/*
 * Groups the status, benefits and usage sections of an overview, and any section may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class SubscriptionOverviewResponse(
    val subscription: SubscriptionStatusResponse? = null,
    val benefits: SubscriptionOverviewBenefits? = null,
    val usage: SubscriptionOverviewUsage? = null
)
