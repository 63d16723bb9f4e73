/*
 * Turns subscription tiers, benefit kinds and benefit amounts into localized display strings for
 * plan cards and the compare sheet. Every function reads string resources from the given Context.
 * An amount is shown in one of three ways: as a count formatted for the app's effective locale, as
 * an unlimited wording chosen per benefit kind, or as a fallback when the amount is null. The when
 * expressions cover every entry without an else branch, so adding a tier or benefit kind fails
 * compilation until each mapping here is extended.
 */
package com.bravavio.aiows.android.subscription.view

import android.content.Context
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.subscription.PlanBenefitAmount
import com.bravavio.aiows.android.subscription.PlanBenefitKind
import com.bravavio.aiows.android.subscription.SubscriptionPlanTier
import java.text.NumberFormat

object SubscriptionBenefitCopy {

    fun planName(context: Context, tier: SubscriptionPlanTier): String = context.getString(
        when (tier) {
            SubscriptionPlanTier.BASIC -> R.string.subscription_plan_basic
            SubscriptionPlanTier.PRO -> R.string.subscription_plan_pro
            SubscriptionPlanTier.MAX -> R.string.subscription_plan_max
        }
    )

    /**
     * The short tagline for a tier. `null` for the Basic tier, which has no
     * tagline of its own.
     */
    fun planSummary(context: Context, tier: SubscriptionPlanTier): String? = when (tier) {
        SubscriptionPlanTier.BASIC -> null
        SubscriptionPlanTier.PRO -> context.getString(R.string.subscription_plan_summary_pro)
        SubscriptionPlanTier.MAX -> context.getString(R.string.subscription_plan_summary_max)
    }

    /**
     * Plain row label for a benefit kind. The compare sheet uses it as each row title, and
     * cardBenefit falls back to it when no amount is known.
     */
    fun compareLabel(context: Context, kind: PlanBenefitKind): String = context.getString(
        when (kind) {
            PlanBenefitKind.TRANSCRIPTION_MINUTES -> R.string.subscription_compare_row_transcription
            PlanBenefitKind.AI_CHATS -> R.string.subscription_ai_messages
            PlanBenefitKind.AI_ANALYSES -> R.string.subscription_ai_analysis
        }
    )

    /**
     * One benefit line for a plan card; falls back to the plain label when
     * the amount is unknown.
     */
    fun cardBenefit(context: Context, kind: PlanBenefitKind, amount: PlanBenefitAmount?): String =
        when (amount) {
            // A null amount yields the bare label with no number, for example just the AI analysis
            // label.
            null -> compareLabel(context, kind)
            is PlanBenefitAmount.Unlimited -> context.getString(
                when (kind) {
                    PlanBenefitKind.TRANSCRIPTION_MINUTES ->
                        R.string.subscription_benefit_minutes_unlimited
                    PlanBenefitKind.AI_CHATS -> R.string.subscription_benefit_ai_unlimited
                    PlanBenefitKind.AI_ANALYSES ->
                        R.string.subscription_benefit_ai_analysis_unlimited
                }
            )
            is PlanBenefitAmount.Count -> context.getString(
                when (kind) {
                    PlanBenefitKind.TRANSCRIPTION_MINUTES -> R.string.subscription_benefit_minutes
                    PlanBenefitKind.AI_CHATS -> R.string.subscription_benefit_ai
                    PlanBenefitKind.AI_ANALYSES -> R.string.subscription_benefit_ai_analysis
                },
                formatCount(context, amount.value.toLong())
            )
        }

    /** One compare-sheet cell: the count, the unlimited word, or the unavailable marker. */
    fun compareCell(context: Context, kind: PlanBenefitKind, amount: PlanBenefitAmount?): String =
        when (amount) {
            // Unlike cardBenefit, a null amount here shows the unavailable marker rather than the
            // label, which keeps table cells short.
            null -> context.getString(R.string.subscription_compare_cell_unavailable)
            is PlanBenefitAmount.Unlimited -> unlimitedShort(context, kind)
            is PlanBenefitAmount.Count -> formatCount(context, amount.value.toLong())
        }

    /**
     * The compact unlimited word for this benefit kind: minutes use the
     * unlimited-amount wording, messages and analysis the unlimited-times one.
     */
    fun unlimitedShort(context: Context, kind: PlanBenefitKind): String =
        context.getString(
            when (kind) {
                // Minutes get the unlimited-amount word, while both AI kinds share the
                // unlimited-times word.
                PlanBenefitKind.TRANSCRIPTION_MINUTES ->
                    R.string.subscription_unlimited_amount
                PlanBenefitKind.AI_CHATS, PlanBenefitKind.AI_ANALYSES ->
                    R.string.subscription_unlimited_times
            }
        )

    /**
     * The integer instance for the app's effective locale prints no decimals and groups digits by
     * that locale, for example 2500 becomes "2,500" in English or "2.500" in German.
     */
    fun formatCount(context: Context, value: Long): String =
        NumberFormat.getIntegerInstance(AppLocaleResolver.effectiveLocale()).format(value)
}
