/*
 * Holds one usage counter from a subscription overview as Gson reads it: usage figures, an
 * unlimited flag, three grant buckets and a reset time kept as a raw string.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Snake_case JSON keys map through SerializedName, the other properties match their keys by name,
 * and every field has a default, so each one is optional.
 */
data class SubscriptionOverviewCounter(
    val used: Long? = null,
    val limit: Long? = null,
    val remaining: Long? = null,
    val unlimited: Boolean = false,
    val reserved: Long? = null,
    @SerializedName("base_limit") val baseLimit: Long? = null,
    @SerializedName("first_month_grant") val firstMonthGrant: SubscriptionOverviewGrantBucket? = null,
    @SerializedName("admin_grant") val adminGrant: SubscriptionOverviewGrantBucket? = null,
    @SerializedName("new_customer_grant") val newCustomerGrant: SubscriptionOverviewGrantBucket? = null,
    @SerializedName("total_limit") val totalLimit: Long? = null,
    @SerializedName("reset_at") val resetAt: String? = null
)
