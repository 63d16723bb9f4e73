/*
 * Builds and shows a bottom-sheet table that compares benefit amounts across the Basic, Pro and
 * Max tiers. show resolves each tier's values once through the benefit policy, then inflates one
 * row per benefit kind with one cell per tier. If no cell has an amount, the table is replaced by
 * an unavailable message. The content is wrapped in a scroll view and the sheet opens fully
 * expanded. When the context is a LifecycleOwner, the sheet is dismissed when that lifecycle is
 * destroyed, and its observer is removed once the sheet is dismissed.
 */
package com.bravavio.aiows.android.subscription.view

import android.content.Context
import android.view.LayoutInflater
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.PlanBenefits
import com.bravavio.aiows.android.databinding.ItemSubscriptionCompareRowBinding
import com.bravavio.aiows.android.databinding.SheetSubscriptionCompareBinding
import com.bravavio.aiows.android.subscription.PlanBenefitKind
import com.bravavio.aiows.android.subscription.SubscriptionPlanBenefitPolicy
import com.bravavio.aiows.android.subscription.SubscriptionPlanTier

object SubscriptionCompareSheet {

    /**
     * Column order: show zips this list with the three cell views, so its order and length must
     * match the Basic, Pro and Max cells of each row.
     */
    private val tiers = listOf(
        SubscriptionPlanTier.BASIC,
        SubscriptionPlanTier.PRO,
        SubscriptionPlanTier.MAX
    )

    fun show(context: Context, benefits: PlanBenefits?) {
        val binding = SheetSubscriptionCompareBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)

        // Each tier's values are looked up once here and reused for every row; a null benefits
        // argument is handed to the policy as is.
        val valuesByTier = tiers.associateWith { tier ->
            SubscriptionPlanBenefitPolicy.valuesOf(benefits, tier)
        }
        var anyValue = false
        // Clears any children the inflated layout already holds, so only the generated rows
        // remain.
        binding.llCompareRows.removeAllViews()
        // Rows follow the declaration order of PlanBenefitKind; inflating with attachToParent set
        // to true adds each row straight to the table.
        PlanBenefitKind.entries.forEach { kind ->
            val row = ItemSubscriptionCompareRowBinding.inflate(
                LayoutInflater.from(context),
                binding.llCompareRows,
                true
            )
            row.tvCompareLabel.text = SubscriptionBenefitCopy.compareLabel(context, kind)
            listOf(row.tvCompareBasic, row.tvComparePro, row.tvCompareMax).zip(tiers)
                .forEach { (cell, tier) ->
                    val amount = SubscriptionPlanBenefitPolicy.amountOf(
                        valuesByTier[tier],
                        kind
                    )
                    // One non-null amount in any cell is enough to show the whole table.
                    if (amount != null) anyValue = true
                    cell.text = SubscriptionBenefitCopy.compareCell(context, kind, amount)
                }
        }

        // The table shows only when at least one tier has a real value.
        binding.llCompareRows.isVisible = anyValue
        binding.tvCompareUnavailable.isVisible = !anyValue

        binding.btnCompareDone.setOnClickListener { dialog.dismiss() }

        // Wrap the content in a scroll view that fills the expanded sheet so
        // the table is not clipped at large font or on short screens.
        val scrollWrapper = NestedScrollView(context).apply {
            isFillViewport = true
            addView(binding.root)
        }
        dialog.setContentView(scrollWrapper)
        // With the collapsed state skipped, dragging the sheet down hides it instead of stopping
        // halfway.
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Dismiss the sheet when the hosting lifecycle is destroyed, so the
        // dialog window does not outlive it; the observer is removed again
        // once the dialog goes away.
        (context as? LifecycleOwner)?.lifecycle?.let { lifecycle ->
            val observer = object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // The isShowing check avoids dismissing a sheet the user already closed.
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
            lifecycle.addObserver(observer)
            // Detaching the observer here stops the lifecycle from keeping a closed sheet
            // referenced.
            dialog.setOnDismissListener {
                lifecycle.removeObserver(observer)
            }
        }
        dialog.show()
    }
}
