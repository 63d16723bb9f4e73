/*
 * Shows a dimmed dialog that cannot be cancelled and displays one FirmwareOtaProgress with a
 * free-text message. The instance render skips the call when the state, message and locale all
 * match the previous call. Otherwise it passes the content root to the companion render, which
 * fills every view by id.
 */
package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.bravavio.aiows.android.R

/** A modal OTA progress sheet. It renders a state only when its value, message or language
 *  changes. */
class FirmwareProgressDialog(context: Context) : Dialog(context) {
    /**
     * Holds the locale tags too, so a language change redraws the dialog even when the progress
     * and message are unchanged.
     */
    private var lastRender: Triple<FirmwareOtaProgress, String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_firmware_progress)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.48f }
        }
    }

    override fun onStart() {
        super.onStart()
        // Leaves a 20dp margin on each side and caps the width at 400dp: a 360dp screen gives
        // 320dp, and a 480dp screen gives 400dp.
        val widthDp = (context.resources.configuration.screenWidthDp - 40).coerceIn(1, 400)
        val widthPx = widthDp * context.resources.displayMetrics.density
        window?.setLayout(widthPx.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun render(progress: FirmwareOtaProgress, message: String) {
        val next = Triple(progress, message, context.resources.configuration.locales.toLanguageTags())
        if (lastRender == next) return
        lastRender = next
        render(findViewById(android.R.id.content), progress, message)
    }

    companion object {
        /**
         * Works on any view tree that has these ids. When percent is null it hides the percent
         * text and bar and shows the wait indicator; otherwise it does the reverse.
         */
        fun render(root: View, state: FirmwareOtaProgress, message: String) {
            val context = root.context
            root.findViewById<TextView>(R.id.firmware_progress_title).setIfChanged(context.getString(state.title))
            root.findViewById<TextView>(R.id.firmware_progress_detail).setIfChanged(context.getString(state.detail))
            root.findViewById<TextView>(R.id.firmware_progress_message).text = message
            root.findViewById<TextView>(R.id.firmware_progress_percent).apply {
                visibility = if (state.percent != null) View.VISIBLE else View.GONE
                text = state.percent?.let { context.getString(R.string.firmware_progress_percent, it) }.orEmpty()
            }
            root.findViewById<ProgressBar>(R.id.firmware_progress_bar).apply {
                visibility = if (state.percent != null) View.VISIBLE else View.GONE
                // When percent is null the bar keeps its old value, but it is hidden.
                state.percent?.let { progress = it }
            }
            root.findViewById<View>(R.id.firmware_progress_wait).visibility =
                if (state.percent == null) View.VISIBLE else View.GONE
        }

        private fun TextView.setIfChanged(value: String) {
            if (text.toString() != value) text = value
        }
    }
}
