/*
 * Builds an amber horizontal banner with a message and an OK button, hidden until the first
 * non-null render. The presenter calls render() with the current notice or null. A notice sets the
 * text from its issue and points the button at dismiss with that notice's id. Null hides the
 * banner and detaches the listener.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.bravavio.aiows.android.R
import java.util.UUID

class Mr20RecordingNoticeView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : LinearLayout(context, attrs) {
        private val message: TextView = TextView(context)
        private val close: AppCompatButton = AppCompatButton(context)

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // dp() truncates; at density 2.625, 12dp becomes 31 pixels and 4dp becomes 10.
            setPadding(dp(12), dp(4), dp(4), dp(4))
            setBackgroundResource(R.drawable.bg_fig_import_notice_amber)

            message.id = R.id.bond_recording_notice_message
            message.textSize = 14f
            message.setTextColor(ContextCompat.getColor(context, R.color.color_text_title))
            // The polite live region makes screen readers announce the new text when render swaps
            // messages.
            message.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            // Zero width with weight 1 gives the message all leftover width, so the button keeps
            // its wrapped size.
            addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

            close.id = R.id.bond_recording_notice_close
            close.setText(android.R.string.ok)
            close.isAllCaps = false
            close.stateListAnimator = null
            close.setBackgroundResource(R.drawable.bg_fig_quota_upsell_secondary)
            // Clearing the tint keeps the button drawable's own colors from being overridden.
            ViewCompat.setBackgroundTintList(close, null)
            close.setTextColor(
                ContextCompat.getColorStateList(context, R.color.fig_dialog_button_link_text),
            )
            // These minimums keep the button at least 48dp square as a touch target.
            close.minimumWidth = dp(48)
            close.minimumHeight = dp(48)
            addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            visibility = View.GONE
        }

        internal fun render(
            notice: Mr20RecordingNotice?,
            dismiss: (UUID) -> Unit,
        ) {
            visibility = if (notice == null) View.GONE else View.VISIBLE
            // Detaching the listener stops a hidden banner from dismissing a stale notice id.
            if (notice == null) {
                message.text = ""
                close.setOnClickListener(null)
                return
            }
            message.setText(
                if (notice.issue == Mr20RecordingIssue.STORAGE_FULL) {
                    R.string.bond_storage_full_notice
                } else {
                    R.string.bond_recording_error_notice
                },
            )
            // Each render replaces the listener, so the button always dismisses the notice last
            // shown.
            close.setOnClickListener { dismiss(notice.id) }
        }

        private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    }
