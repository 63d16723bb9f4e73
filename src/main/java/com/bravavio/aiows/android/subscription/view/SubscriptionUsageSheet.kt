/*
 * Builds and fills a bottom sheet that lists subscription quota usage taken from an overview
 * response. show inflates the sheet, sets the plan description and passes the inner panel to
 * bindContent before showing the dialog expanded. bindContent turns the overview into benefit and
 * display pairs through usageRows, then inflates one item per pair and hands each to bindUsageRow,
 * which renders it according to its QuotaDisplay case. With no rows the panel switches to a
 * tappable error line that dismisses the sheet and runs the retry callback; a stale flag keeps the
 * rows but adds a tappable refresh-failed line above them. The private and internal helpers map
 * each benefit kind to its string resources and unit-bearing amount text.
 */
package com.bravavio.aiows.android.subscription.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewResponse
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.databinding.ItemSubscriptionUsageBinding
import com.bravavio.aiows.android.databinding.SheetSubscriptionUsageBinding
import com.bravavio.aiows.android.databinding.ViewSubscriptionUsageContentBinding
import com.bravavio.aiows.android.subscription.PlanBenefitKind
import com.bravavio.aiows.android.subscription.QuotaBreakdown
import com.bravavio.aiows.android.subscription.QuotaDisplay
import com.bravavio.aiows.android.subscription.SubscriptionQuotaPresentation
import com.bravavio.aiows.android.subscription.SubscriptionUsageVisibilityPolicy
import kotlin.math.roundToInt

/**
 * Bottom sheet showing plan usage from the given overview.
 */
object SubscriptionUsageSheet {

    /**
     * A null overview, or one without usage, opens the sheet in its error state. The onRetry
     * callback runs only after this sheet has been dismissed.
     */
    fun show(
        context: Context,
        overview: SubscriptionOverviewResponse?,
        planDescription: String,
        resetText: String,
        usageStale: Boolean = false,
        onRetry: () -> Unit,
    ) {
        val binding = SheetSubscriptionUsageBinding.inflate(
            LayoutInflater.from(context),
        )
        // The dialog is created before bindContent so that the retry lambda can capture it and
        // dismiss it before calling the caller's callback.
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        binding.tvUsageSheetDesc.text = planDescription

        bindContent(
            binding = binding.usagePanel,
            context = context,
            overview = overview,
            resetText = resetText,
            usageStale = usageStale,
            onRetry = {
                dialog.dismiss()
                onRetry()
            },
        )
        binding.btnUsageDone.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(binding.root)
        dialog.show()
        // Setting the behavior state after show makes the sheet open fully expanded.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Resets the state line's visibility, listener and height on every call, and clears the item
     * list, so the same panel can be bound again without leftovers from an earlier bind.
     */
    internal fun bindContent(
        binding: ViewSubscriptionUsageContentBinding,
        context: Context,
        overview: SubscriptionOverviewResponse?,
        resetText: String,
        usageStale: Boolean = false,
        onRetry: () -> Unit,
    ) {
        val rows = usageRows(overview)
        // The usage block is hidden whenever there are no rows, so any reset text or items left
        // from an earlier bind stay out of sight after the early return below.
        binding.usageContent.visibility = if (rows.isNotEmpty()) View.VISIBLE else View.GONE
        // The state line is only shown for an error or a stale refresh.
        binding.tvUsageState.visibility =
            if (rows.isNotEmpty() && !usageStale) View.GONE else View.VISIBLE
        // The previous listener is cleared because a listener is attached again only in the empty
        // and stale cases.
        binding.tvUsageState.setOnClickListener(null)
        // The error line alone gets 120dp, and the refresh-failed line above the rows gets 48dp;
        // at a density of 2.75 these come to 330px and 132px.
        val stateHeightDp = if (rows.isEmpty()) 120 else 48
        binding.tvUsageState.minimumHeight =
            (stateHeightDp * context.resources.displayMetrics.density).roundToInt()
        if (rows.isEmpty()) {
            binding.tvUsageState.setText(R.string.subscription_usage_error_retry)
            binding.tvUsageState.setOnClickListener { onRetry() }
            return
        }
        if (usageStale) {
            binding.tvUsageState.setText(R.string.subscription_usage_refresh_failed)
            binding.tvUsageState.setOnClickListener { onRetry() }
        }

        // The gift reset format wraps resetText only when the AI messages new-customer grant is
        // above zero. A null anywhere in the chain counts as 0, so the plain resetText is used.
        binding.tvQuotaReset.text =
            if ((overview?.usage?.aiMessages?.newCustomerGrant?.granted ?: 0L) > 0L) {
                context.getString(R.string.gift_plan_reset_format, resetText)
            } else {
                resetText
            }

        // Clearing the list first stops a rebind from duplicating rows, and attaching each
        // inflated item to the list keeps the order of usageRows.
        binding.llUsageItems.removeAllViews()
        rows.forEach { (kind, display) ->
            val row = ItemSubscriptionUsageBinding.inflate(
                LayoutInflater.from(context),
                binding.llUsageItems,
                true,
            )
            bindUsageRow(row, context, kind, display)
        }
    }

    /**
     * Returns an empty list only when the overview or its usage is null. Otherwise it always holds
     * transcription followed by AI chats, and adds AI analyses third when the visibility policy
     * allows it, so the result holds two or three rows in display order.
     */
    internal fun usageRows(
        overview: SubscriptionOverviewResponse?,
    ): List<Pair<PlanBenefitKind, QuotaDisplay>> {
        val usage = overview?.usage ?: return emptyList()
        return buildList {
            add(
                PlanBenefitKind.TRANSCRIPTION_MINUTES to
                    SubscriptionQuotaPresentation.of(usage.transcription),
            )
            add(
                PlanBenefitKind.AI_CHATS to
                    SubscriptionQuotaPresentation.of(usage.aiMessages),
            )
            if (
                SubscriptionUsageVisibilityPolicy.showAiAnalyses(
                    overview.benefits,
                    usage.aiAnalyses,
                )
            ) {
                add(
                    PlanBenefitKind.AI_ANALYSES to
                        SubscriptionUsageVisibilityPolicy.aiAnalysesDisplay(
                            overview.benefits,
                            usage.aiAnalyses,
                        ),
                )
            }
        }
    }

    /**
     * When showDetails is false, this hides the divider and zeroes the vertical padding, and in
     * the Limited case it also drops the used percent and the breakdown. Every branch sets the
     * visibility of the progress bar, meta line and breakdown line.
     */
    internal fun bindUsageRow(
        row: ItemSubscriptionUsageBinding,
        context: Context,
        kind: PlanBenefitKind,
        display: QuotaDisplay,
        showDetails: Boolean = true,
    ) {
        row.usageDivider.visibility = if (showDetails) View.VISIBLE else View.GONE
        if (!showDetails) {
            row.root.setPadding(
                row.root.paddingLeft,
                0,
                row.root.paddingRight,
                0,
            )
        }
        row.tvUsageName.text = SubscriptionBenefitCopy.compareLabel(context, kind)
        when (display) {
            is QuotaDisplay.Unlimited -> {
                row.tvUsageValue.text = SubscriptionBenefitCopy.unlimitedShort(context, kind)
                row.progressUsage.visibility = View.GONE
                // Unlimited rows show a used count only when it is known; the empty string then
                // hides the meta line.
                row.tvUsageMeta.text = display.used?.let {
                    context.getString(usedOnlyRes(kind), SubscriptionBenefitCopy.formatCount(context, it))
                } ?: ""
                row.tvUsageMeta.visibility = if (row.tvUsageMeta.text.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                row.tvUsageBreakdown.visibility = View.GONE
            }

            is QuotaDisplay.Limited -> {
                row.tvUsageValue.text = context.getString(
                    remainingRes(kind),
                    SubscriptionBenefitCopy.formatCount(context, display.remaining),
                )
                val fraction = display.remainingFraction
                row.progressUsage.visibility = if (fraction != null) View.VISIBLE else View.GONE
                // The fraction is scaled by 10,000 and rounded, and any positive fraction is kept
                // at 1 or more. For example, 0.25 becomes 2500, while 0.00004 rounds to 0 and is
                // raised to 1, so a nearly empty quota still shows a sliver.
                row.progressUsage.progress = fraction
                    ?.let { (it * 10_000).roundToInt().coerceAtLeast(if (it > 0.0) 1 else 0) }
                    ?: 0
                // With a reliable cycle total, the meta line shows the kind's total string.
                // Otherwise the limit is shown through the plan-source string with its unit word.
                val totalText = if (display.hasReliableCycleTotal) {
                    context.getString(
                        totalRes(kind),
                        SubscriptionBenefitCopy.formatCount(context, display.limit),
                    )
                } else {
                    context.getString(
                        R.string.subscription_quota_plan_source,
                        amountText(context, kind, display.limit),
                    )
                }
                // The percent prefix appears only when occupiedPercent is present and details are
                // shown; otherwise the meta line is just totalText.
                row.tvUsageMeta.text = display.occupiedPercent
                    ?.takeIf { showDetails }
                    ?.let {
                        context.getString(
                            R.string.subscription_quota_used_percent_and_total,
                            it,
                            totalText,
                        )
                    }
                    ?: totalText
                // A row counts as exhausted only when remaining is exactly 0, and then both the
                // value and the meta line take the exhausted color.
                val exhausted = display.remaining == 0L
                row.tvUsageValue.setTextColor(
                    context.getColor(
                        if (exhausted) R.color.subscription_quota_exhausted
                        else R.color.subscription_quota_value,
                    ),
                )
                row.tvUsageMeta.setTextColor(
                    context.getColor(
                        if (exhausted) R.color.subscription_quota_exhausted
                        else R.color.subscription_quota_meta,
                    ),
                )
                row.tvUsageMeta.visibility = View.VISIBLE
                // The breakdown text is null when details are off or when breakdownText finds
                // nothing to list, and that null hides the line.
                val breakdownText = if (showDetails) {
                    breakdownText(context, kind, display.breakdown)
                } else {
                    null
                }
                row.tvUsageBreakdown.visibility = if (breakdownText != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                row.tvUsageBreakdown.text = breakdownText.orEmpty()
            }

            is QuotaDisplay.UsedOnly -> {
                row.tvUsageValue.text = context.getString(
                    usedOnlyRes(kind),
                    SubscriptionBenefitCopy.formatCount(context, display.used),
                )
                row.progressUsage.visibility = View.GONE
                // Used-only rows show the count as the value, with the meta line used only for the
                // refresh hint.
                row.tvUsageMeta.text = if (display.needsRefresh) {
                    context.getString(R.string.parity_quota_refresh)
                } else {
                    ""
                }
                row.tvUsageMeta.visibility =
                    if (display.needsRefresh) View.VISIBLE else View.GONE
                row.tvUsageBreakdown.text = ""
                row.tvUsageBreakdown.visibility = View.GONE
            }

            // Both cases show the unavailable label; only RefreshRequired adds the refresh hint
            // below it.
            QuotaDisplay.Unavailable,
            QuotaDisplay.RefreshRequired -> {
                row.tvUsageValue.text =
                    context.getString(R.string.subscription_usage_item_unavailable)
                row.progressUsage.visibility = View.GONE
                row.tvUsageMeta.text =
                    if (display == QuotaDisplay.RefreshRequired) {
                        context.getString(R.string.parity_quota_refresh)
                    } else {
                        ""
                    }
                row.tvUsageMeta.visibility =
                    if (display == QuotaDisplay.RefreshRequired) View.VISIBLE else View.GONE
                row.tvUsageBreakdown.text = ""
                row.tvUsageBreakdown.visibility = View.GONE
            }
        }
    }

    /**
     * Returns null when there is no breakdown, when a new-customer gift is present, or when
     * neither a first-month nor an admin source exists. Otherwise the base plan line comes first,
     * followed by one line per source whose expiry date can be formatted. A source with an
     * unformattable date is skipped, so the result may hold only the base line.
     */
    private fun breakdownText(
        context: Context,
        kind: PlanBenefitKind,
        breakdown: QuotaBreakdown?,
    ): String? {
        if (breakdown == null || breakdown.hasNewCustomerGift) return null
        if (breakdown.firstMonth == null && breakdown.admin == null) return null
        val rows = mutableListOf(
            context.getString(
                R.string.subscription_quota_plan_source,
                amountText(context, kind, breakdown.baseLimit),
            ),
        )
        breakdown.firstMonth?.let { source ->
            val date = QuotaResetDate.format(context, source.expiresAt) ?: return@let
            rows += context.getString(
                R.string.subscription_quota_first_month_source,
                amountText(context, kind, source.remaining),
                date,
            )
        }
        breakdown.admin?.let { source ->
            val date = QuotaResetDate.format(context, source.expiresAt) ?: return@let
            rows += context.getString(
                R.string.subscription_quota_extra_source,
                amountText(context, kind, source.remaining),
                date,
            )
        }
        return rows.joinToString("\n")
    }

    /**
     * Formats the count first, then places it inside the kind's unit string, so the same amount
     * reads as minutes, messages or analyses.
     */
    private fun amountText(
        context: Context,
        kind: PlanBenefitKind,
        amount: Long,
    ): String {
        val formatted = SubscriptionBenefitCopy.formatCount(context, amount)
        val unit = when (kind) {
            PlanBenefitKind.TRANSCRIPTION_MINUTES ->
                R.string.subscription_quota_amount_minutes
            PlanBenefitKind.AI_CHATS -> R.string.subscription_quota_amount_messages
            PlanBenefitKind.AI_ANALYSES -> R.string.subscription_quota_amount_analyses
        }
        return context.getString(unit, formatted)
    }

    /**
     * Each of these mappers is a when expression with no else branch, so adding a PlanBenefitKind
     * value needs a new case here before the code will compile.
     */
    internal fun remainingRes(kind: PlanBenefitKind) = when (kind) {
        PlanBenefitKind.TRANSCRIPTION_MINUTES -> R.string.subscription_transcription_remaining
        PlanBenefitKind.AI_CHATS -> R.string.subscription_ai_remaining
        PlanBenefitKind.AI_ANALYSES -> R.string.subscription_ai_analysis_remaining
    }

    internal fun totalRes(kind: PlanBenefitKind) = when (kind) {
        PlanBenefitKind.TRANSCRIPTION_MINUTES -> R.string.subscription_transcription_total
        PlanBenefitKind.AI_CHATS -> R.string.subscription_ai_total
        PlanBenefitKind.AI_ANALYSES -> R.string.subscription_ai_analysis_total
    }

    internal fun usedOnlyRes(kind: PlanBenefitKind) = when (kind) {
        PlanBenefitKind.TRANSCRIPTION_MINUTES ->
            R.string.subscription_transcription_used_only
        PlanBenefitKind.AI_CHATS -> R.string.subscription_ai_used_only
        PlanBenefitKind.AI_ANALYSES -> R.string.subscription_ai_analysis_used_only
    }
}
