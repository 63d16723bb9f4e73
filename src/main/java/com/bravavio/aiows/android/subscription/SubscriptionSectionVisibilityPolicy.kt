/*
 * Decides whether subscription-screen sections apply, from a status response and device benefits.
 * paid and paidSourceUnknown run overlapping free/basic checks on the response's paid view.
 * hasActiveAppStoreSubscription leaves paid-ness to SubscriptionUiMapper.mapPaid, and gift
 * combines device membership with the benefits list.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse

object SubscriptionSectionVisibilityPolicy {
    /**
     * True only when the paid view's store is "app_store" and the mapper, run on the same
     * response, reports isPaid.
     */
    fun hasActiveAppStoreSubscription(status: SubscriptionStatusResponse?): Boolean {
        val paid = status?.paidView()
        return paid?.store == "app_store" && SubscriptionUiMapper.mapPaid(status).isPaid
    }

    /**
     * @param optimistic when true, reports paid without consulting [status].
     */
    fun paid(
        status: SubscriptionStatusResponse?,
        optimistic: Boolean = false,
    ): Boolean {
        if (optimistic) return true
        if (status == null) return false

        // A response without a paid view counts as paid, as does any plan other than free or
        // basic, such as "pro".
        val paid = status.paidView() ?: return true
        if (paid.plan !in setOf("free", "basic")) return true
        if (paid.status !in setOf("none", "inactive")) return true

        // A free plan with status "none" or "inactive" still counts as paid if it has any
        // non-blank product id, store or period end.
        return listOf(paid.productId, paid.store, paid.currentPeriodEnd)
            .any { !it.isNullOrBlank() }
    }

    fun paidSourceUnknown(status: SubscriptionStatusResponse?): Boolean {
        if (status == null) return true

        val paid = status.paidView() ?: return true
        // Unlike paid, here "expired" and "refunded" count as known states, so a free plan with
        // status "expired" and no ids gives false here while paid returns true.
        if (paid.plan !in setOf("free", "basic")) return false
        if (listOf(paid.productId, paid.store, paid.currentPeriodEnd).any { !it.isNullOrBlank() }) {
            return false
        }

        // Only statuses outside the known free/inactive/expired/refunded set leave the paid
        // source unknown.
        return paid.status !in setOf("none", "inactive", "expired", "refunded")
    }

    fun gift(
        status: SubscriptionStatusResponse?,
        data: DeviceBenefitsResponse?,
        failed: Boolean,
    ): Boolean {
        val membership = status?.deviceMembership
        // A missing membership has a null expiresAt, so only a real expiry or active flag passes
        // this check.
        if (membership?.active == true || !membership?.expiresAt.isNullOrBlank()) return true
        // A failed or partial benefits load shows the section rather than hiding gifts not yet
        // seen.
        if (failed || data?.hasMore == true) return true

        return (data?.items ?: emptyList()).any { benefit ->
            benefit.benefitId?.isNotBlank() == true ||
                benefit.expiresAt?.isNotBlank() == true ||
                benefit.startsAt?.isNotBlank() == true ||
                (benefit.remainingSeconds ?: 0L) > 0 ||
                benefit.status?.let { it.isNotBlank() && it != "none" } == true
        }
    }
}
