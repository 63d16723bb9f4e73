/*
 * Builds the confirmation card for one review entry inside host, starting from an empty layout on
 * every call. With no entry the host is hidden and left empty; otherwise it shows a bold title, an
 * error line when the entry has an error, and a full-width start button. The busy flag and the
 * entry's retired flag set the button's text and whether it is enabled, and a click calls confirm.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R

object LongRecordingConfirmationCard {
    fun render(
        context: Context,
        host: LinearLayout,
        entry: LongRecordingReviewEntry?,
        busy: Boolean,
        confirm: () -> Unit,
    ) {
        // Clearing first lets repeated calls replace the card instead of stacking new views on old
        // ones.
        host.removeAllViews()
        host.visibility = if (entry == null) View.GONE else View.VISIBLE
        if (entry == null) return
        // Converts dp to pixels and truncates, so 16 at density 2.75 gives 44.
        fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
        host.orientation = LinearLayout.VERTICAL
        host.setPadding(dp(16), dp(16), dp(16), dp(16))
        host.setBackgroundResource(R.drawable.bg_long_recording_confirmation_card)
        host.addView(TextView(context).apply {
            setText(R.string.long_recording_confirm_title)
            textSize = 16f
            setTextColor(context.getColor(R.color.fig_title))
            setTypeface(typeface, Typeface.BOLD)
        })
        if (entry.error != null) {
            host.addView(TextView(context).apply {
                // A retired entry shows the unavailable text, any other failed entry the failed
                // text.
                setText(if (entry.retired) R.string.long_recording_unavailable else R.string.long_recording_failed)
                textSize = 13f
                setTextColor(context.getColor(R.color.fig_speaker_info_text))
                setPadding(0, 0, 0, dp(12))
            })
        }
        // Inflated with attachToRoot false so addView can attach it with match-parent width (-1)
        // and wrap-content height (-2).
        host.addView(LayoutInflater.from(context)
            .inflate(R.layout.view_long_recording_start_button, host, false)
            .let { it as MaterialButton }
            .apply {
                id = R.id.long_recording_start
                setText(if (busy) R.string.long_recording_submitting else R.string.long_recording_start)
                // A retired entry can never be confirmed, even when it has no error.
                isEnabled = !busy && !entry.retired
                minHeight = dp(48)
                isAllCaps = false
                setOnClickListener { confirm() }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }
}
