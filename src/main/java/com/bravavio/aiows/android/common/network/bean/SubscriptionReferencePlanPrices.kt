/*
 * Gson-mapped monthly and annual price pair for one plan, read from snake_case keys; absent keys
 * stay null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class SubscriptionReferencePlanPrices(
    @SerializedName("monthly_micros")
    val monthlyMicros: Long? = null,
    @SerializedName("annual_micros")
    val annualMicros: Long? = null,
)
