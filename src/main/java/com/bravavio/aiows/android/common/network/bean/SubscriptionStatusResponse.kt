package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Response body for the subscription status call; Gson maps snake_case JSON keys through the
 * SerializedName annotations.
 */
data class SubscriptionStatusResponse(
    /** free | pro | max */
    val plan: String = PLAN_FREE,
    /** none, active, in_grace, paused, expired, refunded, canceled */
    val status: String = STATUS_NONE,
    @SerializedName("product_id")
    val productId: String? = null,
    @SerializedName("base_plan_id")
    val basePlanId: String? = null,
    @SerializedName("billing_cycle")
    val billingCycle: String? = null,
    @SerializedName("current_period_end")
    val currentPeriodEnd: String? = null,
    @SerializedName("auto_renew")
    val autoRenew: Boolean? = null,
    val store: String? = null,
    @SerializedName("plan_benefits")
    val planBenefits: PlanBenefits? = null,
    @SerializedName("reference_prices")
    val referencePrices: SubscriptionReferencePrices? = null,
    @SerializedName("paid_subscription")
    val paidSubscription: SubscriptionStatusResponse? = null,
    @SerializedName("device_membership")
    val deviceMembership: DeviceMembership? = null
) {
    /**
     * Wire values for plan and status; the constructor defaults use the free plan and the none
     * status.
     */
    companion object {
        const val PLAN_FREE = "free"
        const val PLAN_PRO = "pro"
        const val PLAN_MAX = "max"
        const val STATUS_NONE = "none"
        const val STATUS_ACTIVE = "active"
        const val STATUS_IN_GRACE = "in_grace"
        const val STATUS_PAUSED = "paused"
        const val STATUS_EXPIRED = "expired"
        const val STATUS_REFUNDED = "refunded"
        const val STATUS_CANCELED = "canceled"
    }

    /**
     * Returns the paid-subscription view: the nested [paidSubscription] (without its own
     * nested legs) when present, null when only a [deviceMembership] is present,
     * otherwise this response itself.
     */
    fun paidView(): SubscriptionStatusResponse? {
        // Clearing the nested legs keeps the returned view one level deep, so callers never
        // recurse into it.
        paidSubscription?.let { return it.copy(paidSubscription = null, deviceMembership = null) }
        // A response with only a device membership has no paid view, so callers get null rather
        // than this response.
        if (deviceMembership != null) return null
        // A flat response with neither nested leg is itself the paid view.
        return this
    }

    /** Keeps the paid-account fields while replacing the device membership with an invalid one. */
    fun withoutDeviceMembership(): SubscriptionStatusResponse? = paidView()?.let { view ->
        view.copy(
            planBenefits = planBenefits,
            referencePrices = referencePrices,
            paidSubscription = view,
            deviceMembership = DeviceMembership(active = false)
        )
    }
}
