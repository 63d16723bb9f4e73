/*
 * Names the plan tiers and parses them from plan strings and store product ids, ignoring case and
 * surrounding spaces.
 */
package com.bravavio.aiows.android.subscription

import java.util.Locale

enum class SubscriptionPlanTier {
    BASIC,
    PRO,
    MAX;

    val isPaid: Boolean get() = this != BASIC

    companion object {
        const val PRODUCT_ID_PRO = "hera_pro"
        const val PRODUCT_ID_MAX = "hera_max"

        fun fromPlan(plan: String?): SubscriptionPlanTier = when (plan?.trim()?.lowercase(Locale.ROOT)) {
            "max" -> MAX
            "pro" -> PRO
            else -> BASIC
        }

        /**
         * Unlike fromPlan, any non-empty value other than free counts as paid, so an unrecognised
         * name is paid here yet BASIC there.
         */
        fun isPaidPlan(plan: String?): Boolean =
            plan?.trim()?.lowercase(Locale.ROOT).orEmpty().let { it.isNotEmpty() && it != "free" }

        /**
         * Only text before the first colon is compared, so "hera_max:annual" maps to MAX.
         */
        fun fromStoreProductId(productId: String?): SubscriptionPlanTier? =
            when (productId?.substringBefore(':')?.trim()?.lowercase(Locale.ROOT)) {
                PRODUCT_ID_MAX -> MAX
                PRODUCT_ID_PRO -> PRO
                else -> null
            }
    }
}
