/*
 * Maps a plan tier to its benefit values from the server response and turns each benefit kind into
 * a display amount. An unlimited flag wins over a count, and missing or negative counts yield
 * null.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.PlanBenefitValues
import com.bravavio.aiows.android.common.network.bean.PlanBenefits

internal object SubscriptionPlanBenefitPolicy {

    fun valuesOf(benefits: PlanBenefits?, tier: SubscriptionPlanTier): PlanBenefitValues? =
        when (tier) {
            SubscriptionPlanTier.BASIC -> benefits?.free
            SubscriptionPlanTier.PRO -> benefits?.pro
            SubscriptionPlanTier.MAX -> benefits?.max
        }

    fun amountOf(values: PlanBenefitValues?, kind: PlanBenefitKind): PlanBenefitAmount? {
        values ?: return null
        val unlimited = when (kind) {
            PlanBenefitKind.TRANSCRIPTION_MINUTES -> values.unlimited?.transcription == true
            PlanBenefitKind.AI_CHATS -> values.unlimited?.aiMessages == true
            PlanBenefitKind.AI_ANALYSES -> values.unlimited?.aiAnalyses == true
        }
        if (unlimited) return PlanBenefitAmount.Unlimited

        val count = when (kind) {
            PlanBenefitKind.TRANSCRIPTION_MINUTES -> values.monthlyTranscribeMinutes
            PlanBenefitKind.AI_CHATS -> values.monthlyAiMsgs
            PlanBenefitKind.AI_ANALYSES -> values.monthlyAiAnalyses
        }?.takeIf { it >= 0 } ?: return null
        return PlanBenefitAmount.Count(count)
    }

    /**
     * Returns one entry per PlanBenefitKind in enum order, with a null amount when benefits or the
     * tier's values are absent.
     */
    fun cardItems(benefits: PlanBenefits?, tier: SubscriptionPlanTier): List<Pair<PlanBenefitKind, PlanBenefitAmount?>> {
        val values = valuesOf(benefits, tier)
        return PlanBenefitKind.entries.map { kind -> kind to amountOf(values, kind) }
    }
}
