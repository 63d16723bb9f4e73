/*
 * Renders a generic bottom-sheet dialog of tappable action rows. show inflates the sheet layout
 * and sets the title, subtitle and either a Back or a Close header. It fills one required group
 * and one optional group through fillGroup, then shows the dialog fully expanded. Every row,
 * header button and cancel button dismisses the dialog first, and any action or onBack callback
 * runs afterwards. Nothing is kept between calls, so each show builds a new dialog and view tree.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ItemFigShareActionBinding
import com.bravavio.aiows.android.databinding.SheetShareActionsBinding

object ShareActionsSheet {

    /**
     * Selects which of the two header buttons is visible: Back carries a callback that runs after
     * dismissal, while Close only dismisses.
     */
    sealed interface HeaderButton {
        data class Back(val onBack: () -> Unit) : HeaderButton
        object Close : HeaderButton
    }

    /**
     * Describes one row in a group: the three ints are resource ids resolved when the row is
     * inflated, and onClick runs after the dialog is dismissed.
     */
    data class Action(
        @StringRes val titleRes: Int,
        @StringRes val subtitleRes: Int,
        @DrawableRes val iconRes: Int,
        val onClick: () -> Unit
    )

    /**
     * Describes a labelled block of rows; an empty actions list still shows the label, with no
     * rows beneath it.
     */
    data class Group(
        @StringRes val labelRes: Int,
        val actions: List<Action>
    )

    fun show(
        context: Context,
        @StringRes titleRes: Int = R.string.recording_share_title,
        subtitle: String,
        header: HeaderButton,
        primaryGroup: Group,
        secondaryGroup: Group? = null,
        showCancel: Boolean = true
    ) {
        val binding = SheetShareActionsBinding.inflate(LayoutInflater.from(context))
        /**
         * The dialog is created before any listener is wired because every click handler below
         * captures it in order to dismiss it.
         */
        val dialog = BottomSheetDialog(
            context,
            R.style.Theme_AIOws_BottomSheet
        )

        binding.shareSheetTitle.setText(titleRes)
        binding.shareSheetSubtitle.setText(subtitle)
        /**
         * Each branch sets both buttons' visibility explicitly, so exactly one of Back and Close
         * shows whatever the layout's defaults are.
         */
        when (header) {
            is HeaderButton.Back -> {
                binding.shareSheetBack.isVisible = true
                binding.shareSheetClose.isVisible = false
                binding.shareSheetBack.setOnClickListener {
                    dialog.dismiss()
                    header.onBack()
                }
            }

            HeaderButton.Close -> {
                binding.shareSheetBack.isVisible = false
                binding.shareSheetClose.isVisible = true
                binding.shareSheetClose.setOnClickListener {
                    dialog.dismiss()
                }
            }
        }

        binding.shareSheetLinkLabel.setText(primaryGroup.labelRes)
        fillGroup(context, binding.shareSheetLinkGroup, primaryGroup.actions, dialog)

        /**
         * The label and its container are hidden together when secondaryGroup is null, and they
         * are filled only when a group is present.
         */
        binding.shareSheetMoreLabel.isVisible = secondaryGroup != null
        binding.shareSheetMoreGroup.isVisible = secondaryGroup != null
        if (secondaryGroup != null) {
            binding.shareSheetMoreLabel.setText(secondaryGroup.labelRes)
            fillGroup(context, binding.shareSheetMoreGroup, secondaryGroup.actions, dialog)
        }

        /**
         * A hidden button receives no clicks, so setting the listener unconditionally has no
         * effect when showCancel is false.
         */
        binding.shareSheetCancel.isVisible = showCancel
        binding.shareSheetCancel.setOnClickListener { dialog.dismiss() }

        dialog.setContentView(binding.root)
        // 显示时直接完全展开，并跳过折叠态
        dialog.setOnShowListener {
            // The lookup runs in the show listener, once the dialog's view hierarchy is in place;
            // if the Material sheet frame is not found, the sheet keeps its default state.
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            ) ?: return@setOnShowListener
            val behaviour = BottomSheetBehavior.from(sheet)
            // skipCollapsed makes a downward drag from expanded go straight to hidden instead of
            // stopping at the peek height.
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
    }

    private fun fillGroup(
        context: Context,
        container: LinearLayout,
        actions: List<Action>,
        dialog: BottomSheetDialog
    ) {
        // Clearing first leaves the container holding only this group's rows, whatever the layout
        // placed in it.
        container.removeAllViews()
        // The gap is 8dp converted to pixels and truncated: at density 2.75 it is 22.0, giving 22,
        // and at density 1.5 it is 12.
        val gap = (8 * context.resources.displayMetrics.density).toInt()
        actions.forEachIndexed { index, action ->
            val itemBinding = ItemFigShareActionBinding.inflate(
                LayoutInflater.from(context),
                container,
                false
            )
            itemBinding.shareActionIcon.setImageResource(action.iconRes)
            itemBinding.shareActionTitle.setText(action.titleRes)
            itemBinding.shareActionSubtitle.setText(action.subtitleRes)
            itemBinding.root.setOnClickListener {
                dialog.dismiss()
                action.onClick()
            }
            container.addView(itemBinding.root)
            // Only rows before the last get a bottom margin. With three actions, indexes 0 and 1
            // get the gap and index 2 sits flush with the group's end.
            if (index < actions.lastIndex) {
                // The cast holds because inflating with container as parent and attachToRoot false
                // gives the root LinearLayout.LayoutParams; changing them after addView still
                // applies at the next layout pass.
                val lp = itemBinding.root.layoutParams as LinearLayout.LayoutParams
                lp.bottomMargin = gap
            }
        }
    }
}
