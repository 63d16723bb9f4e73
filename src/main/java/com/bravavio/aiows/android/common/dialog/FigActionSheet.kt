/*
 * Builds and shows a bottom-sheet dialog listing tappable actions, each with an icon and label
 * tinted by its tone. The resource overload only resolves the title string and delegates to the
 * CharSequence overload. That overload inflates the header, adds one row per action in list order,
 * and forces the sheet fully expanded once it appears.
 */
package com.bravavio.aiows.android.common.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ItemFigActionSheetBinding
import com.bravavio.aiows.android.databinding.SheetFigActionMenuBinding

object FigActionSheet {

    enum class ActionTone {
        DEFAULT,
        WARNING,
        DESTRUCTIVE,
    }

    data class Action(
        @StringRes val labelRes: Int,
        @DrawableRes val iconRes: Int,
        val tone: ActionTone = ActionTone.DEFAULT,
        val onClick: () -> Unit,
    )

    fun show(context: Context, @StringRes titleRes: Int, actions: List<Action>) {
        show(context, context.getString(titleRes), actions)
    }

    /**
     * @param title Plain text or styled [CharSequence] for the sheet header.
     * @param onShown Runs after the bottom sheet is shown ([BottomSheetDialog.setOnShowListener]).
     */
    fun show(
        context: Context,
        title: CharSequence,
        actions: List<Action>,
        onShown: (() -> Unit)? = null,
    ) {
        // An empty list throws IllegalArgumentException before anything is inflated.
        require(actions.isNotEmpty())
        val binding = SheetFigActionMenuBinding.inflate(LayoutInflater.from(context))
        val sheet = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)

        binding.figActionSheetTitle.text = title

        // Rows are inflated with the list as parent but not attached, so their layout params
        // resolve; each is then added explicitly at the end of the loop.
        actions.forEachIndexed { index, action ->
            val row = ItemFigActionSheetBinding.inflate(
                LayoutInflater.from(context),
                binding.figActionSheetList,
                false,
            )
            // The tone selects one color, which is used for both the icon tint and the label text.
            val color = ContextCompat.getColor(
                context,
                when (action.tone) {
                    ActionTone.DEFAULT -> R.color.color_text_title
                    ActionTone.WARNING -> R.color.device_file_pending_text
                    ActionTone.DESTRUCTIVE -> R.color.fig_note_menu_delete
                },
            )
            // mutate() keeps the tint from spreading to other drawables loaded from the same
            // resource; a resource that cannot load throws here.
            val drawable = requireNotNull(AppCompatResources.getDrawable(context, action.iconRes))
                .mutate()
                .also { DrawableCompat.setTint(it, color) }
            // The icon is sized to 24dp in pixels, e.g. density 2.75 gives 66; setBounds is needed
            // because setCompoundDrawablesRelative uses the drawable's existing bounds.
            val iconPx = (24 * context.resources.displayMetrics.density).toInt()
            drawable.setBounds(0, 0, iconPx, iconPx)
            row.figActionSheetRow.setCompoundDrawablesRelative(drawable, null, null, null)
            row.figActionSheetRow.setText(action.labelRes)
            row.figActionSheetRow.setTextColor(color)
            // Only the last row hides its divider: with three actions lastIndex is 2, so rows 0
            // and 1 show one.
            row.figActionSheetDivider.isVisible = index < actions.lastIndex
            row.figActionSheetRow.setOnClickListener {
                // The sheet is dismissed before the action callback runs.
                sheet.dismiss()
                action.onClick()
            }
            binding.figActionSheetList.addView(row.root)
        }

        sheet.setContentView(binding.root)
        sheet.setOnShowListener {
            // The Material container is looked up only after showing; if it is missing, expansion
            // is skipped but onShown still runs.
            sheet.findViewById<FrameLayout?>(
                com.google.android.material.R.id.design_bottom_sheet,
            )?.let { bottomSheet ->
                BottomSheetBehavior.from(bottomSheet).apply {
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            onShown?.invoke()
        }
        sheet.show()
    }
}
