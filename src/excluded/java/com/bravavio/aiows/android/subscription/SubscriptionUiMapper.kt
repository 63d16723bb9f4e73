package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusResponse
import com.bravavio.aiows.android.subscription.bean.SubscriptionDisplay
import com.bravavio.aiows.android.subscription.bean.SubscriptionUiModel
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Maps subscription status responses to display state.
 */
object SubscriptionUiMapper {
    fun map(
        response: SubscriptionStatusResponse?,
        now: OffsetDateTime = OffsetDateTime.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): SubscriptionUiModel {
        // A missing response maps to the free display.
        if (response == null) return basicModel(SubscriptionDisplay.FREE)

        // Parsed before the status checks because only the device membership expiry decides the
        // MAX branch.
        val paidPeriodEnd = parsePeriodEnd(response.deviceMembership?.expiresAt)
        // A max plan with active membership shows as device membership only while its expiry is
        // still in the future.
        if (
            response.plan == "max" &&
            response.deviceMembership?.active == true &&
            paidPeriodEnd?.isAfter(now) == true
        ) {
            return SubscriptionUiModel(
                display = SubscriptionDisplay.DEVICE_MEMBERSHIP,
                tier = SubscriptionPlanTier.MAX,
                periodEndLocalDate = paidPeriodEnd.atZoneSameInstant(zoneId).toLocalDate().toString(),
                autoRenew = false,
                isPaid = true,
            )
        }

        // Any other device membership falls back to the paid view, so the plain status fields
        // below apply only without one.
        if (response.deviceMembership != null) {
            return mapPaid(response, now, zoneId)
        }

        val periodEnd = parsePeriodEnd(response.currentPeriodEnd)
        // A missing or unparseable period end counts as not active.
        val activePeriod = periodEnd?.isAfter(now) == true
        val display = when (response.status) {
            "active" -> SubscriptionDisplay.PAID_ACTIVE
            "canceled" ->
                if (activePeriod) SubscriptionDisplay.PAID_CANCELED
                else SubscriptionDisplay.FREE
            "expired", "refunded" -> SubscriptionDisplay.FREE
            "paused" -> SubscriptionDisplay.PAUSED
            "in_grace" -> SubscriptionDisplay.PAID_IN_GRACE
            else -> SubscriptionDisplay.FREE
        }

        // Paused is outside this set, so it keeps the BASIC tier and no AI.
        val paid = display in PAID_DISPLAYS
        return SubscriptionUiModel(
            display = display,
            tier = if (paid) SubscriptionPlanTier.fromPlan(response.plan)
            else SubscriptionPlanTier.BASIC,
            periodEndLocalDate = periodEnd?.atZoneSameInstant(zoneId)?.toLocalDate()?.toString(),
            autoRenew = response.autoRenew,
            isPaid = paid && SubscriptionPlanTier.isPaidPlan(response.plan),
        )
    }

    /**
     * Maps the paid view of the complete subscription envelope.
     */
    fun mapPaid(
        response: SubscriptionStatusResponse?,
        now: OffsetDateTime = OffsetDateTime.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): SubscriptionUiModel = map(response?.paidView(), now, zoneId)

    private fun basicModel(display: SubscriptionDisplay): SubscriptionUiModel =
        SubscriptionUiModel(
            display = display,
            tier = SubscriptionPlanTier.BASIC,
            periodEndLocalDate = null,
            autoRenew = null,
            isPaid = false,
        )

    private fun parsePeriodEnd(raw: String?): OffsetDateTime? {
        if (raw.isNullOrBlank()) return null
        // Any parse failure maps to null, which the callers treat as no active period.
        return try {
            OffsetDateTime.parse(raw)
        } catch (e: Exception) {
            null
        }
    }

    private val PAID_DISPLAYS = setOf(
        SubscriptionDisplay.PAID_ACTIVE,
        SubscriptionDisplay.PAID_IN_GRACE,
        SubscriptionDisplay.PAID_CANCELED,
    )
}
