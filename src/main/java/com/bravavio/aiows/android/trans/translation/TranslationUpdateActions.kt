/*
 * Builds two borderless buttons, an update action and an original action, in a row, or in a column
 * when the font scale is large. The caller passes in the view ids it uses to find and wire the
 * buttons. Both buttons come from the public noticeButton factory, which sets their size and
 * padding.
 */
package com.bravavio.aiows.android.trans.translation

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.bravavio.aiows.android.R

import kotlin.math.ceil

class TranslationUpdateActions(
    context: Context,
    updateId: Int,
    originalId: Int,
) : LinearLayout(context) {
    /**
     * Clearing the background that noticeButton set makes the link text color the only visual
     * difference from original.
     */
    val update: AppCompatButton = noticeButton(context).apply {
        id = updateId
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        background = null
        setTextColor(ContextCompat.getColor(context, R.color.fig_dialog_button_link_text))
    }
    val original: AppCompatButton = noticeButton(context).apply {
        id = originalId
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        background = null
    }

    init {
        isBaselineAligned = false
        // A font scale of 1.3 or more stacks the buttons (1.3 gives VERTICAL, 1.15 gives
        // HORIZONTAL).
        orientation = if (resources.configuration.fontScale >= 1.3f) VERTICAL else HORIZONTAL
        // 8 dp in pixels, truncated: at density 2.75 this is 22 px.
        val gap = (8 * resources.displayMetrics.density).toInt()
        // In a row, width 0 with weight 1 splits the space equally between the two buttons. In a
        // column, each button is full width with no weight.
        addView(
            update,
            LayoutParams(
                if (orientation == HORIZONTAL) 0 else LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                if (orientation == HORIZONTAL) 1f else 0f,
            ),
        )
        addView(
            original,
            LayoutParams(
                if (orientation == HORIZONTAL) 0 else LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                if (orientation == HORIZONTAL) 1f else 0f,
            ).also {
                // The gap sits before original: as a start margin in a row and as a top margin in
                // a column.
                if (orientation == HORIZONTAL) {
                    it.marginStart = gap
                } else {
                    it.topMargin = gap
                }
            },
        )
    }

    companion object {
        fun noticeButton(context: Context): AppCompatButton = AppCompatButton(context).apply {
            isAllCaps = false
            textSize = 14f
            // Rounding up keeps the height at 44 dp or more. At density 2.625 this is 115.5, so
            // 116 px.
            minHeight = ceil(44.0 * resources.displayMetrics.density).toInt()
            // Sets the View minimum as well as the TextView minimum, so both height limits match.
            minimumHeight = minHeight
            setPadding(
                (12 * resources.displayMetrics.density).toInt(),
                0,
                (12 * resources.displayMetrics.density).toInt(),
                0,
            )
            background =
                ContextCompat.getDrawable(context, R.drawable.bg_fig_import_button_secondary)
            // Removes any tint so the drawable shows its own colors.
            backgroundTintList = null
            setTextColor(ContextCompat.getColor(context, R.color.color_text_title2))
        }
    }
}
