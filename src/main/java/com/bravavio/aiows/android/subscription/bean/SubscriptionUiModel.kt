/*
 * Groups display state, plan tier, paid flag, and optional period-end date and auto-renew flag.
 */
package com.bravavio.aiows.android.subscription.bean

import com.bravavio.aiows.android.subscription.SubscriptionPlanTier

data class SubscriptionUiModel(
    val display: SubscriptionDisplay,
    val tier: SubscriptionPlanTier,
    val periodEndLocalDate: String?,
    val autoRenew: Boolean?,
    val isPaid: Boolean
)
