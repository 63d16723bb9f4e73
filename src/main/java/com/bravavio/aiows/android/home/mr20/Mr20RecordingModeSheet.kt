/*
 * Builds and shows bottom sheets for choosing the device recording mode, and a waiting sheet for
 * while that mode cannot be read yet. show fills two radio options with two-line labels from
 * optionText. It enables the apply button from the checked option and passes the chosen mode to
 * onApplied. In live mode the sheet then locks itself into a saving state and stays open;
 * otherwise it closes itself. showPending wraps its dialog in a Pending handle, which the caller
 * updates through render. Its action button reports the last rendered state, and any dismissal
 * hands the handle back through onDismiss.
 */
package com.bravavio.aiows.android.home.mr20

import android.content.Context
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import androidx.annotation.StringRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.Mr20ModeEntryState
import com.bravavio.aiows.android.databinding.SheetMr20RecordingModeBinding
import com.bravavio.aiows.android.databinding.SheetMr20RecordingModePendingBinding

object Mr20RecordingModeSheet {
    /**
     * A null mode maps to the unknown label, so callers can pass a mode that has not been read
     * yet.
     */
    @StringRes fun label(mode: Mr20RecordingMode?): Int = when (mode) {
        Mr20RecordingMode.SMART -> R.string.mr20_day_mode_smart
        Mr20RecordingMode.MANUAL -> R.string.mr20_day_mode_manual
        null -> R.string.mr20_day_mode_unknown
    }

    /**
     * The dialog is returned so the caller can close it, which matters in live mode because apply
     * does not dismiss the sheet there.
     */
    fun show(
        context: Context,
        current: Mr20RecordingMode,
        live: Boolean = false,
        vadSeconds: Int? = null,
        canSave: Boolean = true,
        onApplied: (Mr20RecordingMode) -> Unit,
    ): BottomSheetDialog {
        val binding = SheetMr20RecordingModeBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet).also {
            it.setContentView(binding.root)
        }
        binding.close.setOnClickListener { dialog.dismiss() }
        // Live mode swaps in the live texts and hides both silence rows. When canSave is false,
        // the notice shows the busy text, and the canSave checks below keep apply disabled.
        if (live) {
            binding.title.setText(R.string.mr20_mode_title)
            binding.notice.setText(
                if (canSave) R.string.mr20_mode_notice else R.string.mr20_mode_recording_busy,
            )
            binding.apply.setText(R.string.mr20_mode_apply)
            binding.silence.isGone = true
            binding.silenceNotice.isGone = true
        }

        // The "current" marker is added only in live mode and only to the option that matches
        // current.
        binding.smart.text = optionText(
            context,
            R.string.mr20_day_mode_smart,
            if (live) {
                // The same number 30 is formatted into this description and compared against
                // vadSeconds when enabling apply.
                context.getString(R.string.mr20_mode_smart_desc, 30)
            } else {
                context.getString(R.string.mr20_day_mode_smart_desc)
            },
            live && current == Mr20RecordingMode.SMART,
        )
        binding.manual.text = optionText(
            context,
            R.string.mr20_day_mode_manual,
            context.getString(
                if (live) R.string.mr20_mode_manual_desc else R.string.mr20_day_mode_manual_desc,
            ),
            live && current == Mr20RecordingMode.MANUAL,
        )
        // The initial check runs before the listener is attached at the next step, so it does not
        // trigger the enable logic.
        binding.options.check(if (current == Mr20RecordingMode.SMART) binding.smart.id else binding.manual.id)
        // Initially enabled only when live, saving is allowed, current is SMART and vadSeconds is
        // not 30; a null vadSeconds counts as different. For example, live SMART with 20 is
        // enabled, but with 30 it is disabled. Outside live mode, apply always starts disabled.
        binding.apply.isEnabled = live && canSave && current == Mr20RecordingMode.SMART && vadSeconds != 30
        binding.options.setOnCheckedChangeListener { _, checkedId ->
            val selected = if (checkedId == binding.smart.id) {
                Mr20RecordingMode.SMART
            } else {
                Mr20RecordingMode.MANUAL
            }
            // && binds tighter than ||, so this reads as selected != current || (live && SMART &&
            // vadSeconds != 30), all gated by canSave. Example: current MANUAL, picking SMART
            // enables apply, and going back to MANUAL disables it again.
            binding.apply.isEnabled = canSave && (
                selected != current || live &&
                    selected == Mr20RecordingMode.SMART && vadSeconds != 30
                )
        }
        // Outside live mode the silence row shows its label joined to a pending suffix with a
        // middle dot.
        if (!live) {
            binding.silence.text = "${context.getString(R.string.mr20_day_silence)} · " +
                context.getString(R.string.mr20_day_silence_pending)
        }
        binding.apply.setOnClickListener {
            // Outside live mode a tap does nothing unless Mr20PreviewData.enabled is set.
            if (!live && !Mr20PreviewData.enabled) return@setOnClickListener
            // Every control is locked and cancelling is turned off before onApplied runs, so the
            // save cannot be started twice or the sheet closed mid-save. Nothing in this method
            // unlocks them again.
            if (live) {
                binding.notice.setText(R.string.mr20_mode_saving)
                binding.apply.setText(R.string.mr20_mode_saving)
                binding.saving.isVisible = true
                binding.apply.isEnabled = false
                binding.smart.isEnabled = false
                binding.manual.isEnabled = false
                binding.close.isEnabled = false
                dialog.setCancelable(false)
            }
            // The mode is read from the smart button's checked state, and anything else counts as
            // MANUAL.
            onApplied(
                if (binding.smart.isChecked) Mr20RecordingMode.SMART else Mr20RecordingMode.MANUAL,
            )
            if (!live) dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /** Builds a two-line option label: the title (with an optional "current" marker) and a smaller, muted description. */
    private fun optionText(
        context: Context,
        @StringRes title: Int,
        description: String,
        isCurrent: Boolean = false,
    ): CharSequence {
        val label = context.getString(title)
        // The marker is separated from the title by two spaces, and those spaces fall inside the
        // marker spans below.
        val heading = label + if (isCurrent) "  " + context.getString(R.string.mr20_mode_current) else ""
        val spannable = SpannableString("$heading\n$description")
        // The marker span runs from the end of the title to the end of the heading. For example, a
        // 5-character title plus a 7-character marker gives a heading of length 14 and a span from
        // 5 to 14, shrunk to 0.8 and coloured with the accent.
        if (isCurrent) {
            spannable.setSpan(
                RelativeSizeSpan(0.8f),
                label.length,
                heading.length,
                0,
            )
            spannable.setSpan(
                ForegroundColorSpan(context.getColor(R.color.mr20_day_accent)),
                label.length,
                heading.length,
                0,
            )
        }
        // The description starts at heading.length + 1 to skip the newline. It is set to 12 dp
        // because the second argument marks the size as density-independent.
        spannable.setSpan(
            AbsoluteSizeSpan(12, true),
            heading.length + 1,
            spannable.length,
            0,
        )
        spannable.setSpan(
            ForegroundColorSpan(context.getColor(R.color.mr20_day_muted)),
            heading.length + 1,
            spannable.length,
            0,
        )
        return spannable
    }

    internal fun showPending(
        context: Context,
        state: Mr20ModeEntryState,
        onDismiss: (Pending) -> Unit,
        onAction: (Mr20ModeEntryState) -> Unit,
    ): Pending {
        val binding = SheetMr20RecordingModePendingBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet).also {
            it.setContentView(binding.root)
        }
        binding.close.setOnClickListener { dialog.dismiss() }
        // The unknown-state info uses optionText without a marker, so only the description styling
        // applies.
        binding.unknownInfo.text = optionText(
            context,
            R.string.mr20_mode_pending_unknown_title,
            context.getString(R.string.mr20_mode_pending_unknown_desc),
        )
        // Rendering before the listeners are attached sets state to the initial value before any
        // click can read it.
        val pending = Pending(dialog, binding)
        pending.render(state)
        // pending.state is read when the button is clicked, so onAction gets the latest rendered
        // state rather than the one passed in.
        binding.action.setOnClickListener { onAction(pending.state) }
        // This fires for the close button, for Pending.dismiss and for any other dismissal, and
        // each time it passes back the same handle.
        dialog.setOnDismissListener { onDismiss(pending) }
        dialog.show()
        return pending
    }

    /**
     * Pending is the caller's handle on an open pending sheet; its state mirrors whatever render
     * last accepted.
     */
    internal class Pending(
        private val dialog: BottomSheetDialog,
        private val binding: SheetMr20RecordingModePendingBinding,
    ) {
        /**
         * The state reads Disconnected until the first render call.
         */
        var state: Mr20ModeEntryState = Mr20ModeEntryState.Disconnected
            private set

        fun dismiss() {
            dialog.dismiss()
        }

        /**
         * Each non-confirmed state maps to a message, a button label and whether the button can be
         * pressed. For example, Connecting shows a disabled button and Unconfirmed shows an
         * enabled retry button.
         */
        fun render(next: Mr20ModeEntryState) {
            val (message, button, enabled) = when (next) {
                Mr20ModeEntryState.Disconnected -> Triple(
                    R.string.mr20_mode_pending_disconnected,
                    R.string.dd_offline_sheet_reconnect,
                    true,
                )
                Mr20ModeEntryState.Connecting -> Triple(
                    R.string.mr20_mode_pending_connecting,
                    R.string.dd_state_connecting,
                    false,
                )
                Mr20ModeEntryState.Reading -> Triple(
                    R.string.mr20_mode_pending_reading,
                    R.string.mr20_mode_loading,
                    false,
                )
                Mr20ModeEntryState.Unconfirmed -> Triple(
                    R.string.mr20_mode_pending_unconfirmed,
                    R.string.mr20_mode_pending_retry,
                    true,
                )
                is Mr20ModeEntryState.Confirmed -> return
            }
            // A Confirmed state returns above, before this point, so it leaves both state and the
            // views unchanged.
            state = next
            binding.message.setText(message)
            binding.action.setText(button)
            binding.action.isEnabled = enabled
        }
    }
}
