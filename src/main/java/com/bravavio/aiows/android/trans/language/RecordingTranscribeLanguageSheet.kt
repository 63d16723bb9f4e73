/*
 * Builds a bottom sheet where the user chooses automatic language handling or one specific
 * transcription language, either for a recording or for a retranscribe. Both public entry points
 * go through one private builder. The builder keeps the selection, a submit lock, a
 * context-invalid flag and any pending mismatch warning as local variables shared by the click
 * handlers, and redraws everything through a single render function. Picks pass through
 * requestSelection, which may require a confirmation dialog before committing. Done passes through
 * submitCommittedState, which locks the sheet and gives the caller the picked code plus a
 * Submission handle for unlocking, reporting failure or closing.
 */
package com.bravavio.aiows.android.trans.language

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.databinding.SheetRecordingTranscribeLanguageBinding
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeLanguageWarning
import java.util.UUID

object RecordingTranscribeLanguageSheet {

    /**
     * Plain flow with no context check and no mismatch warning: the sheet is dismissed before
     * onDone runs, so the caller never handles the Submission.
     */
    fun show(
        context: Context,
        languages: List<TranscribeLanguage>,
        selection: String?,
        onDone: (String) -> Unit
    ): BottomSheetDialog = build(
        context,
        languages,
        TranscribeLanguageSheetState.of(selection, languages),
        onAction = { picked, submission ->
            submission.close()
            onDone(picked)
        }
    )

    /**
     * Passing a non-null isContextCurrent turns on the guidance text, the context checks before
     * every pick and submit, and the detected-language mismatch warning.
     */
    fun showForRetranscribe(
        context: Context,
        languages: List<TranscribeLanguage>,
        currentCode: String?,
        detectedCode: String? = null,
        stillCurrent: () -> Boolean = { true },
        onPick: (String, Submission) -> Unit
    ): BottomSheetDialog = build(
        context,
        languages,
        TranscribeLanguageSheetState.of(currentCode, languages, true),
        noteRes = R.string.retranscribe_sheet_note,
        actionRes = R.string.retranscribe_action,
        detectedLanguage = detectedCode,
        isContextCurrent = stillCurrent,
        onAction = onPick
    )

    /**
     * Handle passed to onAction while the sheet is locked in its submitting state; the caller must
     * use it to release or close the sheet.
     */
    interface Submission {
        fun unlock()

        // Returns false and changes nothing if the sheet is no longer showing; otherwise it
        // unlocks the sheet, shows the message and returns true.
        fun showFailure(message: CharSequence): Boolean

        fun close()
    }

    private fun build(
        context: Context,
        languages: List<TranscribeLanguage>,
        initial: TranscribeLanguageSheetState,
        noteRes: Int = R.string.recording_transcribe_language_note,
        actionRes: Int = R.string.recording_transcribe_language_done,
        detectedLanguage: String? = null,
        isContextCurrent: (() -> Boolean)? = null,
        onAction: (String, Submission) -> Unit
    ): BottomSheetDialog {
        val inflater = LayoutInflater.from(context)
        val binding = SheetRecordingTranscribeLanguageBinding.inflate(inflater)
        var state = initial
        var submitting = false
        var contextInvalid = false
        var pendingWarning: RetranscribeLanguageWarning? = null
        var warningDialog: FigDialog? = null
        // Random per sheet instance and passed both to the warning and to canApply, which ties a
        // warning to the sheet that created it.
        val warningSessionId = UUID.randomUUID().toString()

        val dialog = object : BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet) {
            // Clearing the pending warning and closing its dialog here keeps a warning from
            // outliving the sheet, so its Continue action cannot apply later.
            override fun dismiss() {
                pendingWarning = null
                warningDialog?.dismiss()
                warningDialog = null
                super.dismiss()
            }
        }
        dialog.setContentView(binding.root)
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        binding.tlNote.setText(noteRes)
        // The guidance line appears only in the retranscribe flow, because only that flow supplies
        // isContextCurrent.
        binding.tlGuidance.isVisible = isContextCurrent != null
        binding.tlDone.setText(actionRes)
        // With an empty language list, only the automatic mode can be chosen.
        binding.tlModeSingle.isVisible = languages.isNotEmpty()

        // Each chip is paired with its language code, in list order, so render and the click
        // handlers can match chips to state.code.
        val chips = languages.map { language ->
            (inflater.inflate(R.layout.item_tl_language_chip, binding.tlLanguages, false) as TextView).apply {
                text = language.name
                binding.tlLanguages.addView(this)
            } to language.code
        }

        fun render() {
            binding.tlModeAuto.isSelected = !state.single
            binding.tlModeSingle.isSelected = state.single
            binding.tlLanguages.isVisible = state.single
            chips.forEach { (chip, code) -> chip.isSelected = state.single && code == state.code }
            // Done is enabled only when the state allows confirming, no submit is in flight, no
            // warning is open and the context has not been flagged as changed.
            binding.tlDone.isEnabled = state.canConfirm && !submitting && pendingWarning == null &&
                !contextInvalid
            binding.tlDone.setText(if (submitting) R.string.loading else actionRes)
        }

        val submission = object : Submission {
            override fun unlock() {
                submitting = false
                render()
            }

            override fun showFailure(message: CharSequence): Boolean {
                if (!dialog.isShowing) return false
                submitting = false
                binding.tlFeedback.text = message
                binding.tlFeedback.isVisible = true
                render()
                return true
            }

            override fun close() {
                dialog.dismiss()
            }
        }

        // Nothing in this builder clears contextInvalid, so once it is set, picks stay blocked and
        // Done stays disabled until the sheet closes.
        fun rejectChangedContext() {
            contextInvalid = true
            Log.w("Retranscribe", "submission_blocked reason=context_changed")
            submission.showFailure(context.getText(R.string.retranscribe_context_changed))
        }

        fun submitCommittedState() {
            val picked = state.picked
            if (picked == null || submitting || pendingWarning != null || !dialog.isShowing) return
            if (isContextCurrent != null && !isContextCurrent()) {
                rejectChangedContext()
                return
            }
            // Setting submitting before onAction makes repeat taps no-ops and switches the button
            // label to the loading text.
            submitting = true
            binding.tlFeedback.isVisible = false
            render()
            onAction(picked, submission)
        }

        fun requestSelection(next: TranscribeLanguageSheetState) {
            // Picks are ignored while submitting, after dismissal, or once the context has been
            // flagged as changed.
            if (submitting || !dialog.isShowing || contextInvalid) return
            if (isContextCurrent != null && !isContextCurrent()) {
                rejectChangedContext()
                return
            }
            binding.tlFeedback.isVisible = false
            // A new pick replaces any warning that is still open.
            warningDialog?.dismiss()
            warningDialog = null
            pendingWarning = null

            val picked = next.picked
            // A pick that conflicts with the detected language only takes effect after confirmation.
            if (isContextCurrent != null &&
                RetranscribeLanguageWarning.needsConfirmation(picked, detectedLanguage)
            ) {
                // initialCode records the committed pick, so canApply can later check that the
                // selection did not move while the dialog was open.
                val initialCode = state.picked
                val proposed = requireNotNull(picked)
                val warning = RetranscribeLanguageWarning(warningSessionId, initialCode, proposed)
                pendingWarning = warning
                // Actions stack on narrow or scaled-up screens; for example, 360dp wide stacks,
                // while 411dp wide at font scale 1.3 stays side by side.
                val stackedActions = context.resources.configuration.run {
                    screenWidthDp <= 360 || fontScale >= 1.5f
                }
                // Declared before assignment so the dismiss listener can compare it by identity
                // with warningDialog.
                lateinit var shownWarning: FigDialog
                shownWarning = FigDialog.Builder(context)
                    .setStackedActions(stackedActions)
                    .setTitle(R.string.retranscribe_language_mismatch_title)
                    .setMessage(
                        context.getString(
                            R.string.retranscribe_language_mismatch_message,
                            languages.firstOrNull { it.code == warning.proposedCode }?.name
                                ?: warning.proposedCode
                        )
                    )
                    .setSecondaryAction(R.string.cancel) {
                        // Cancel drops the warning and leaves the committed state unchanged.
                        pendingWarning = null
                    }
                    .setPrimaryAction(R.string.retranscribe_language_continue) {
                        val current = pendingWarning
                        // Continue applies only if this exact warning is still pending, the sheet
                        // is showing, nothing is submitting and the context is still current.
                        if (current == warning && dialog.isShowing && !submitting &&
                            isContextCurrent()
                        ) {
                            val applied = current.canApply(
                                warningSessionId,
                                state.picked,
                                languages.map { it.code }
                            )
                            pendingWarning = null
                            if (applied) {
                                // Confirming a mismatch both commits the pick and submits it at
                                // once, so no separate Done tap is needed.
                                state = next
                                submitCommittedState()
                                return@setPrimaryAction
                            }
                        }
                        pendingWarning = null
                        // A rejected or stale Continue either just redraws or marks the context as
                        // changed.
                        if (isContextCurrent()) render() else rejectChangedContext()
                    }
                    .setOnDismissListener {
                        // Identity checks stop this listener from wiping a newer warning opened by
                        // a later pick.
                        if (pendingWarning == warning) pendingWarning = null
                        if (warningDialog === shownWarning) warningDialog = null
                        render()
                    }
                    .build()
                warningDialog = shownWarning
                shownWarning.show()
            } else {
                // Picks with no conflict commit at once without submitting.
                state = next
            }
            // While a warning is pending, the sheet still shows the old selection with Done
            // disabled.
            render()
        }

        // Every mode and chip click builds a candidate state and routes it through
        // requestSelection rather than assigning it directly.
        binding.tlModeAuto.setOnClickListener { requestSelection(state.withMode(false)) }
        binding.tlModeSingle.setOnClickListener { requestSelection(state.withMode(true)) }
        chips.forEach { (chip, code) ->
            chip.setOnClickListener { requestSelection(state.withLanguage(code)) }
        }
        binding.tlClose.setOnClickListener { dialog.dismiss() }
        binding.tlDone.setOnClickListener { submitCommittedState() }

        // The first render syncs the controls with the initial state before the sheet becomes
        // visible.
        render()
        dialog.show()
        return dialog
    }
}
