package com.bravavio.aiows.android.subscription

/** A quota split into its base limit, optional grant sources and reserved amount. */
data class QuotaBreakdown(
    val baseLimit: Long,
    val firstMonth: QuotaGrantSource?,
    val admin: QuotaGrantSource?,
    val reserved: Long,
    /** True when a new-customer gift was identified. */
    val hasNewCustomerGift: Boolean = false,
)
