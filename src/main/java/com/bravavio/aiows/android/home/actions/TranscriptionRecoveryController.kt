/*
 * Lets the user pick recordings whose transcription failed because quota ran out, and resubmit
 * them. show() opens a loading dialog and starts a coroutine that pages through failed cards and
 * filters them. It then passes them to showPicker. The picker's review button leads to confirm,
 * whose start button launches the resubmission and shows its result. The fields job, dialog and
 * confirmationDialog are shared by these steps and cleared by close(). Each step rechecks
 * isCurrent for the account token captured when show() ran, and drops its work once that check
 * fails.
 */
package com.bravavio.aiows.android.home.actions

import android.content.DialogInterface
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.subscription.QuotaRecoveryPolicy
import com.bravavio.aiows.android.subscription.TranscriptionRecoveryBacklog
import com.bravavio.aiows.android.subscription.TranscriptionRecoverySelection
import com.bravavio.aiows.android.trans.RecordingAudioSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The retry callback does the resubmission for one card. When canUseAi returns false, submission
 * is blocked and requestAiConsent is called instead.
 */
class TranscriptionRecoveryController(
    private val activity: AppCompatActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val canUseAi: () -> Boolean,
    private val requestAiConsent: () -> Unit,
    private val retry: suspend (CardVo, AccountEpochToken) -> QuotaRecoveryPolicy.ReleaseOutcome,
) {
    /**
     * Holds the load coroutine started by show(), and later the submission coroutine started by
     * confirm. Cancelling it in close() stops whichever one is running.
     */
    private var job: Job? = null
    /**
     * Points at whichever single dialog is current: loading, error, empty, picker or result. Each
     * step dismisses the previous one through this field before replacing it.
     */
    private var dialog: AlertDialog? = null
    private var confirmationDialog: AlertDialog? = null

    /**
     * Cancelling the load job makes the launch body's CancellationException branch rethrow, so
     * closing never produces an error dialog.
     */
    fun close() {
        job?.cancel()
        confirmationDialog?.dismiss()
        confirmationDialog = null
        dialog?.dismiss()
        dialog = null
    }

    fun show() {
        // Stops a repeated tap from stacking a second dialog or a second load while one is visible
        // or running.
        if (dialog?.isShowing == true || job?.isActive == true) return
        // Without a captured account nothing opens at all.
        val account = RecordingAudioSource.captureAccount(activity) ?: return

        // Both the negative button and back-cancel go through close(), so dismissing the loading
        // dialog also cancels the load.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.transcription_recovery_title)
            .setMessage(R.string.transcription_recovery_loading)
            .setNegativeButton(R.string.transcription_recovery_close) { _, _ -> close() }
            .create().also { candidate ->
                candidate.setOnCancelListener { close() }
                candidate.show()
            }
        // Runs in lifecycleScope, so destroying the owner cancels the load.
        job = lifecycleOwner.lifecycleScope.launch {
            try {
                // Starts from the default query, narrows the status to FAILED and converts it to
                // request parameters using the current time and the system zone.
                val filters = CardFilterQuery.DEFAULT
                    .copy(status = CardFilterQuery.TranscribeStatus.FAILED)
                    .toCardsParams(Instant.now(), ZoneId.systemDefault())
                // All pages share one 60-second budget. On timeout, withTimeoutOrNull yields null
                // and error() throws into the failure branch. The collected cards are then
                // deduplicated by card_id, keeping the first occurrence. Sample cards and failures
                // that are not quota exhaustion are dropped.
                val cards = (withTimeoutOrNull(60_000) {
                    TranscriptionRecoveryBacklog.load { cursor ->
                        check(isCurrent(activity, account))
                        // Each page asks for up to 100 "transcript" cards after the given cursor.
                        val response = ApiClient.apiService.getCards(
                            "transcript",
                            100,
                            cursor,
                            filters,
                            accountEpoch = account,
                        ).await()
                        // An unsuccessful response aborts the load the same way a stale activity
                        // or account does.
                        check(response.success && isCurrent(activity, account))
                        TranscriptionRecoveryBacklog.Page(
                            response.data,
                            response.has_more,
                            response.next_cursor,
                        )
                    }
                } ?: error("Recording list timed out"))
                    .distinctBy { it.card_id }
                    .filter { card ->
                        !SampleCards.isSample(card) && HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(
                            card.payload.temp?.meetingTaskStatus,
                            card.payload.temp?.meetingTaskStatusText,
                        )
                    }
                // If the state went stale during filtering, everything is closed instead of
                // showing the picker.
                if (!isCurrent(activity, account)) return@launch close()
                dialog?.dismiss()
                // The closure passed on rechecks the same activity and account at every later tap.
                showPicker(cards, account) { isCurrent(activity, account) }
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation ends the coroutine normally rather than being reported
                // as a load failure.
                throw cancellation
            } catch (failure: Exception) {
                // The error dialog is shown only while still current; otherwise everything is
                // simply closed.
                if (isCurrent(activity, account)) {
                    dialog?.dismiss()
                    dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.transcription_recovery_title)
                        .setMessage(R.string.transcription_recovery_load_failed)
                        .setPositiveButton(R.string.transcription_recovery_close, null).show()
                } else {
                    close()
                }
            }
        }
    }

    private fun showPicker(
        cards: List<CardVo>,
        account: AccountEpochToken,
        isCurrent: () -> Boolean,
    ) {
        // With no matching cards, a plain message dialog takes the picker's place.
        if (cards.isEmpty()) {
            dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.transcription_recovery_title)
                .setMessage(R.string.transcription_recovery_empty)
                .setPositiveButton(R.string.transcription_recovery_close, null).show()
            return
        }
        val selection = TranscriptionRecoverySelection(
            cards.map {
                // Duration uses audioRef.durationMs when it is positive, otherwise
                // meetingDuration, which may be null. For example, durationMs 0 with
                // meetingDuration 90000 gives 90000.
                TranscriptionRecoverySelection.Candidate(
                    it.card_id,
                    it.title.orEmpty(),
                    it.payload.info?.audioRef?.durationMs?.takeIf { duration -> duration > 0 }
                        ?: it.payload.info?.meetingDuration,
                )
            },
        )
        // Declared lateinit so the item-click listener can refer to the picker before the builder
        // has returned it.
        lateinit var picker: AlertDialog
        picker = AlertDialog.Builder(activity)
            .setTitle(R.string.transcription_recovery_title)
            .setMultiChoiceItems(
                selection.candidates.map { candidate ->
                    val card = cards.first { it.card_id == candidate.id }
                    // The capture time is meetingTime in epoch milliseconds, else created_at
                    // parsed as an ISO instant. It is formatted SHORT in the app locale and system
                    // zone. Any failure, such as an unparsable created_at, shows the raw
                    // created_at string.
                    val date = runCatching {
                        val captured = card.payload.info?.meetingTime?.let(Instant::ofEpochMilli)
                            ?: Instant.parse(card.created_at)
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                            .withLocale(AppLocaleResolver.effectiveLocale())
                            .withZone(ZoneId.systemDefault()).format(captured)
                    }.getOrDefault(card.created_at)
                    // Milliseconds become whole seconds for formatElapsedTime, e.g. 95000 → 95 →
                    // "01:35". A missing or non-positive duration shows a dash.
                    val duration = candidate.durationMs?.takeIf { it > 0 }
                        ?.let { DateUtils.formatElapsedTime(it / 1000) }
                        ?: "—"
                    "${candidate.title}\n$date · $duration"
                }.toTypedArray(),
                BooleanArray(cards.size),
            ) { _, which, _ ->
                selection.toggle(selection.candidates[which].id)
                // Every checkbox toggle re-evaluates the button state and label.
                syncPickerActions(selection, picker)
            }
            .setNegativeButton(R.string.transcription_recovery_close, null)
            .setNeutralButton(R.string.transcription_recovery_select_all, null)
            .setPositiveButton(R.string.transcription_recovery_review, null)
            .create()
        // Dialog buttons exist only once shown, so they are wired here. Review starts disabled
        // because every row starts unchecked.
        picker.setOnShowListener {
            picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            // Assigning the button's own click listener keeps the dialog open on tap. Rows are
            // re-checked by hand because changing the selection does not update the ListView.
            picker.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                if (selection.snapshot().size == selection.candidates.size) selection.deselectAll()
                else selection.selectAll()
                selection.candidates.forEachIndexed { index, candidate ->
                    picker.listView.setItemChecked(index, selection.isSelected(candidate.id))
                }
                syncPickerActions(selection, picker)
            }
            // A stale state closes everything, and missing AI consent asks for it while leaving
            // the picker open. Otherwise the current selection is frozen as a snapshot and passed
            // to confirm.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (!isCurrent()) return@setOnClickListener close()
                if (!canUseAi()) return@setOnClickListener requestAiConsent()
                val selected = selection.snapshot()
                if (selected.isNotEmpty()) confirm(
                    cards.associateBy { it.card_id },
                    selected,
                    account,
                    isCurrent,
                )
            }
        }
        picker.show()
        dialog = picker
    }

    /**
     * Review is enabled only with a non-empty selection. The neutral label reads deselect-all
     * exactly when every candidate is selected.
     */
    private fun syncPickerActions(selection: TranscriptionRecoverySelection, picker: AlertDialog?) {
        picker?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled =
            selection.snapshot().isNotEmpty()
        picker?.getButton(DialogInterface.BUTTON_NEUTRAL)?.setText(
            if (selection.snapshot().size == selection.candidates.size) R.string.transcription_recovery_deselect_all
            else R.string.transcription_recovery_select_all,
        )
    }

    private fun confirm(
        cards: Map<String, CardVo>,
        frozen: List<TranscriptionRecoverySelection.Candidate>,
        account: AccountEpochToken,
        isCurrent: () -> Boolean,
    ) {
        // Prevents a second confirmation dialog from stacking on repeated taps.
        if (confirmationDialog?.isShowing == true) return

        val seconds = TranscriptionRecoverySelection.estimatedSeconds(frozen)
        // For example, 125 seconds gives 2 + 1 = 3 minutes and 120 seconds gives 2. A null
        // estimate falls back to the plural "unknown" text keyed on the count.
        val estimate = seconds?.let {
            activity.getString(
                R.string.transcription_recovery_estimate,
                frozen.size,
                // Whole minutes, rounded up.
                it / 60 + if (it % 60 == 0L) 0 else 1,
            )
        } ?: AppLocaleResolver.quantityString(
            activity,
            R.plurals.transcription_recovery_unknown,
            frozen.size,
            frozen.size,
        )
        confirmationDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.transcription_recovery_confirm)
            .setMessage(estimate + "\n\n" + activity.getString(R.string.transcription_recovery_estimate_notice))
            .setNegativeButton(R.string.transcription_recovery_cancel, null)
            .setPositiveButton(R.string.transcription_recovery_start) { _, _ ->
                if (!isCurrent() || !canUseAi()) return@setPositiveButton
                // The picker is dismissed, and the job field is reassigned to the submission
                // coroutine, so close() now cancels submission instead.
                dialog?.dismiss()
                job = lifecycleOwner.lifecycleScope.launch {
                    // Ids are submitted in frozen order, with canSubmit rechecked before each one.
                    // An id with no card in the map reports NO_RECOVERY_SOURCE.
                    val result = TranscriptionRecoverySelection.submitSelection(
                        frozen.map { it.id },
                        canSubmit = { isCurrent() && canUseAi() },
                        submit = { id ->
                            val card = cards[id] ?: return@submitSelection QuotaRecoveryPolicy
                                .ReleaseOutcome.NO_RECOVERY_SOURCE
                            retry(card, account) ?: QuotaRecoveryPolicy
                                .ReleaseOutcome.NO_RECOVERY_SOURCE
                        },
                    )
                    // The result dialog appears only while still current.
                    if (isCurrent()) {
                        dialog = AlertDialog.Builder(activity)
                            .setTitle(R.string.transcription_recovery_title)
                            .setMessage(
                                activity.getString(R.string.transcription_recovery_result, result),
                            )
                            .setPositiveButton(R.string.transcription_recovery_close, null).show()
                    }
                }
            }.show()
    }

    private companion object {
        /**
         * Current means the activity is neither finishing nor destroyed, and RecordingAudioSource
         * still accepts the captured account.
         */
        private fun isCurrent(activity: AppCompatActivity, account: AccountEpochToken): Boolean =
            !activity.isFinishing && !activity.isDestroyed &&
                RecordingAudioSource.isCurrent(activity, account)
    }
}
