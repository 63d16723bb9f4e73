/*
 * Builds the canvas suggestion grid inside the binding's grid container, laying the fixed
 * suggestions out two per row with equal-width cells. Each row is a horizontal LinearLayout that
 * gets one inflated item view per suggestion. Every cell and the primary button only call the
 * activity's toastTodo. Calling renderCanvasGrid again rebuilds the grid from scratch, because the
 * container is cleared first.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import kotlin.math.roundToInt

/**
 * Canvas tab renderer for recording detail.
 *
 * Renders the suggestion grid; taps on the grid and the primary button
 * only show the activity's to-do toast.
 */
class MeetingTabRenderer(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding
) {

    private data class CanvasSuggestion(
        @param:StringRes val titleRes: Int,
        @param:DrawableRes val iconRes: Int
    )

    companion object {
        /**
         * The order here is the on-screen order. chunked(2) turns these six entries into three
         * rows of two.
         */
        private val CANVAS_SUGGESTIONS = listOf(
            CanvasSuggestion(R.string.fig_canvas_sug_email, R.drawable.ic_fig_canvas_icon_email),
            CanvasSuggestion(R.string.fig_canvas_sug_prd, R.drawable.ic_fig_canvas_icon_prd),
            CanvasSuggestion(R.string.fig_canvas_sug_client, R.drawable.ic_fig_canvas_icon_client),
            CanvasSuggestion(R.string.fig_canvas_sug_brief, R.drawable.ic_fig_canvas_icon_brief),
            CanvasSuggestion(R.string.fig_canvas_sug_risk, R.drawable.ic_fig_canvas_icon_risk),
            CanvasSuggestion(R.string.fig_canvas_sug_report, R.drawable.ic_fig_canvas_icon_report),
        )
    }

    fun renderCanvasGrid() {
        val grid = binding.recordingCanvasGrid
        // Clearing first keeps repeated calls from stacking duplicate rows.
        grid.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        binding.recordingCanvasPrimary.setOnClickListener {
            activity.toastTodo()
        }
        CANVAS_SUGGESTIONS.chunked(2).forEachIndexed { rowIndex, chunk ->
            val row = LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only rows after the first get a 13dp gap above them, so the grid has no
                    // leading space.
                    if (rowIndex > 0) topMargin = dp(13)
                }
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
            }
            chunk.forEachIndexed { colIndex, item ->
                val view = inflater.inflate(R.layout.item_fig_canvas_suggestion, row, false)
                view.findViewById<ImageView>(R.id.canvasSugIcon).setImageResource(item.iconRes)
                view.findViewById<TextView>(R.id.canvasSugTitle).setText(item.titleRes)
                view.setOnClickListener { activity.toastTodo() }
                (view.layoutParams as LinearLayout.LayoutParams).apply {
                    // A width of 0 with weight 1 splits the row evenly between its cells. With an
                    // odd count, the last chunk would hold a single cell that fills the whole row.
                    width = 0
                    weight = 1f
                    // Only the second column gets a start margin, making a 13dp gutter that
                    // matches the row spacing.
                    if (colIndex > 0) marginStart = dp(13)
                }
                row.addView(view)
            }
            grid.addView(row)
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, 13 at density 2.75 gives 35.75, which
     * rounds to 36.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).roundToInt()
}
