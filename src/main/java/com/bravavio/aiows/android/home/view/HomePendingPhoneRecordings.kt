/*
 * Shows the current account's local phone recordings that are still pending recovery, and lets the
 * user play, retry, discard or batch-delete them from Home. Refresh reads the recovered rows from
 * PendingPhoneCards and adds database-indexed holds and per-session discard protection, then keeps
 * only rows of the current owner; visibleRows then applies the day scope and card filter whenever
 * a list, card or menu is built. The class shares its rows, hold maps, dialog references, busy
 * flags and generation counters across all of these paths. Every coroutine captures an account
 * epoch token first and compares it again after each await, and generation counters drop results
 * that a newer refresh or presentation has replaced. Lifecycle callbacks refresh on resume, cancel
 * stale presentations on pause and stop, and release dialogs and the player on destroy.
 */
package com.bravavio.aiows.android.home.view

import android.content.DialogInterface
import android.media.MediaPlayer
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.audio.ManualRecordingVoiceGate
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.LocalRecordingFilter
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.PhoneUploadDiscard
import com.bravavio.aiows.android.upload.PhoneUploadDiscardProtection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

/** Home presentation of capture-owned local phone recordings awaiting recovery. */
class HomePendingPhoneRecordings(
    internal val activity: FragmentActivity,
    private val owner: LifecycleOwner,
    private val banner: TextView,
    private val onLocalHoldsChanged: () -> Unit = {},
    private val queryTime: () -> Pair<Instant, ZoneId> = { Instant.now() to ZoneId.systemDefault() },
) : DefaultLifecycleObserver {
    // Recovered cards kept only when their owner matches the fingerprint captured at refresh time;
    // replaced wholesale by refresh and showForCard, and emptied on failure or when show() finds
    // rows of another owner.
    private var rows: List<PendingPhoneCard> = emptyList()
    // Null means no day restriction; otherwise only recordings whose meeting time falls on this
    // local date are visible.
    private var dayScope: LocalDate? = null
    private var query = CardFilterQuery.DEFAULT
    // Cloud card id to hold reason for holds Home cards already show; fed by the journey registry
    // and by setRepresentedLocalHolds, and used by bannerRows to hide duplicates.
    private var representedLocalHolds: Map<String, String> = emptyMap()
    // Cloud card id to hold reason, read from the card database during refresh; it plays the same
    // hiding role as representedLocalHolds.
    private var indexedLocalHolds: Map<String, String> = emptyMap()
    // Keyed by session id; a missing entry counts as RETAINED in showEntry and as not AVAILABLE in
    // every selection check.
    private var discardProtection: Map<String, PhoneUploadDiscardProtection> = emptyMap()
    // The single chooser, entry sheet or preview currently open; each new one dismisses the
    // previous one first.
    private var dialog: AlertDialog? = null
    private var localBatchDialog: AlertDialog? = null
    private var localBatchProgress: AlertDialog? = null
    // Identifies the running batch deletion so that progress or result callbacks from an older
    // batch are ignored.
    private var localBatchOperation: UUID? = null
    // Account epoch under which the batch dialogs were opened; renderBanner closes them once the
    // captured epoch differs.
    private var localBatchEpoch: AccountEpochToken? = null
    private var consentDialog: FigDialog? = null
    private var discardDialog: FigDialog? = null
    // Set once a discard or batch delete is confirmed; it blocks new selections and confirmations
    // until showLocalBatchResult or an epoch change clears it.
    internal var discardRunning = false
    private var player: MediaPlayer? = null
    // Held while a retry or discard preparation runs, so overlapping retries, discards and batch
    // selections are refused.
    internal var busy = false
    // Row whose entry sheet or in-place preview is open; renderBanner closes it when its audio
    // disappears from rows.
    private var presentedEntry: PendingPhoneCard? = null
    // Bumped by each targeted presentation, on pause and stop, and when suppression starts; a
    // running showForCard acts only if its value is unchanged.
    private var presentationGeneration = 0L
    private var presentationSuppressed = false
    // Only the most recently started refresh may publish its results or its error state.
    private var refreshGeneration = 0L
    // True after a refresh failed while the account epoch stayed the same; show() then reports the
    // failure instead of listing rows.
    private var unavailable = false

    // Registering as an observer is what makes onResume, onPause, onStop and onDestroy run;
    // repeatOnLifecycle cancels both collectors below STARTED and restarts them on the next start.
    init {
        owner.lifecycle.addObserver(this)
        banner.setOnClickListener { show() }
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs beside the journey collection in the same started scope, so both stop
                // together.
                launch { observePendingUpdates() }
                // Observed only while the owner is at least started.
                LocalAudioJourneyRegistry.state.collect { journeys ->
                    representedLocalHolds = representedLocalAutomaticHolds.resolve(
                        journeys,
                        WorkbenchLocalTaskGeneration.current(),
                    )
                    renderBanner()
                }
            }
        }
    }

    // Only re-renders: filtering happens when rows are read, so changing the day never reloads
    // data.
    fun setDayScope(date: LocalDate?) {
        dayScope = date
        renderBanner()
    }

    /** Local holds already represented by Home cards; a change triggers a refresh. */
    fun setRepresentedLocalHolds(value: Map<String, String>) {
        // Compared before the copy so that a refresh is launched only on a real change; toMap
        // keeps a snapshot that later edits of the caller's map cannot alter.
        val changed = representedLocalHolds != value
        representedLocalHolds = value.toMap()
        renderBanner()
        if (changed) {
            owner.lifecycleScope.launch { refresh() }
        }
    }

    // Like the day scope, the query is applied lazily by visibleRows, so no reload is needed.
    fun applyFilter(value: CardFilterQuery) {
        query = value
        renderBanner()
    }

    // Reads queryTime once, so every row is judged against the same instant and zone; for example,
    // a recording made at 23:30 UTC counts as the next day in a UTC+1 zone.
    private fun visibleRows(
        filter: CardFilterQuery = query,
        selectedDay: LocalDate? = dayScope,
    ): List<PendingPhoneCard> {
        val (instant, zone) = queryTime()
        return rows.filter { card ->
            (selectedDay == null ||
                Instant.ofEpochMilli(card.meetingTimeMs).atZone(zone).toLocalDate() == selectedDay) &&
                LocalRecordingFilter.matches(card, filter, instant, zone)
        }
    }

    // A held row with a card id is hidden when Home or the index already shows that same reason:
    // for card c1 held for R, representedLocalHolds["c1"] == R hides it, while another reason
    // keeps it listed. Rows without a reason or card id always stay.
    private fun bannerRows(): List<PendingPhoneCard> =
        visibleRows().filterNot { card ->
            val reason = card.automaticTranscriptionHoldReason ?: return@filterNot false
            val cardId = card.cardId ?: return@filterNot false
            representedLocalHolds[cardId] == reason || indexedLocalHolds[cardId] == reason
        }

    /** A foreground sheet owns the user's attention while the banner remains hidden. */
    fun setPresentationSuppressed(suppressed: Boolean) {
        // Only the false-to-true transition bumps the counter, so repeated suppression calls do
        // not cancel flows started after the sheet opened.
        if (suppressed && !presentationSuppressed) {
            // Invalidate any older targeted presentation that finishes after the new sheet opens.
            presentationGeneration += 1L
        }
        presentationSuppressed = suppressed
        renderBanner()
    }

    // Reloads rows, indexed holds and discard protection, and publishes them only if no newer
    // refresh started and the account epoch is unchanged; otherwise it returns before rendering.
    internal suspend fun refresh() {
        val previousRows = rows
        // Incremented before any await, so a refresh started later always wins the comparisons
        // below.
        val generation = ++refreshGeneration
        // Captured before the reads; any epoch change during them is detected by comparing tokens
        // afterwards.
        val token = OwnedAudioUpload.capture(activity)
        try {
            val recovered = PendingPhoneCards.visiblePending(activity.applicationContext)
            // A failed index lookup only drops the indexed holds, not the recovered rows.
            val automaticHolds = try {
                val cardIds = recovered.mapNotNull(PendingPhoneCard::cardId).distinct()
                val dao = AppDatabase.getDatabase(activity).cardEntityDao()
                // Keeps each lookup to at most 200 ids; for example, 450 ids become three queries
                // of 200, 200 and 50.
                cardIds.chunked(200)
                    .flatMap { chunk -> dao.queryByCardIds(chunk) }
                    .mapNotNull { indexed ->
                        if (AccountEpochGates.fingerprintFor(indexed.user_id) != token?.ownerFingerprint) {
                            return@mapNotNull null
                        }
                        // Only statuses that localPrecheckReason maps to a reason produce an
                        // entry; if a card id appears twice, toMap keeps the last one.
                        HomeAudioTranscriptionStatus.localPrecheckReason(
                            indexed.payload.temp?.meetingTaskStatus,
                            indexed.payload.temp?.meetingTaskStatusText,
                        )?.let { reason -> indexed.card_id to reason }
                    }.toMap()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not mistaken for a lookup
                // failure.
                throw e
            } catch (e: Exception) {
                emptyMap()
            }
            val discard = PhoneUploadDiscard(activity.applicationContext)
            // Discard protection is resolved once per refresh for every recovered row.
            val protection = recovered.associate { card -> card.sessionId to discard.protection(card) }
            // A stale result exits the whole function, which skips renderBanner and the change
            // callback and leaves the newer refresh in charge.
            if (generation != refreshGeneration || OwnedAudioUpload.capture(activity) != token) return
            indexedLocalHolds = automaticHolds
            discardProtection = protection
            // The owner is captured again here rather than taken from the token; rows belonging to
            // any other owner are dropped.
            val owner = OwnedAudioUpload.capture(activity)?.ownerFingerprint
            rows = recovered.filter { it.owner == owner }
            unavailable = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A superseded failure changes nothing, because the newer refresh owns the state.
            if (generation != refreshGeneration) return
            rows = emptyList()
            indexedLocalHolds = emptyMap()
            // A newer account epoch must not see an error belonging to the previous owner.
            unavailable = OwnedAudioUpload.capture(activity) == token
            if (unavailable) Log.w(TAG, "local_index_unavailable type=${e::class.java.simpleName}")
        }
        // Reached on success and on a current failure; the callback fires only when the row list
        // differs from the one before this refresh.
        renderBanner()
        if (previousRows != rows) onLocalHoldsChanged()
    }

    // Builds Home audio cards for rows that are held or approved, belong to the current owner and
    // do not carry preserveUnknownSource; a row whose card id is already in representedCloudIDs is
    // skipped, but a row with a null card id passes because let yields null. Returns empty when no
    // epoch is captured.
    fun localHoldCards(
        representedCloudIDs: Set<String>,
        filter: CardFilterQuery = query,
        selectedDay: LocalDate? = dayScope,
    ): List<HomeCardTask.Card> {
        val token = OwnedAudioUpload.capture(activity) ?: return emptyList()
        return visibleRows(filter, selectedDay)
            .filter { card ->
                (card.automaticTranscriptionHoldReason != null ||
                    card.automaticTranscriptionApproved) &&
                    card.owner == token.ownerFingerprint &&
                    !card.preserveUnknownSource &&
                    card.cardId?.let(representedCloudIDs::contains) != true
            }
            .map { card ->
                HomeCardTask.Card(
                    title = card.title,
                    desc = null,
                    type = HomeCardTask.Card.TYPE_AUDIO,
                    cardVo = null,
                    cardFileInfoEntity = null,
                    localPhoneHold = HomeCardTask.LocalPhoneHold(
                        sessionId = card.sessionId,
                        recordedAtMs = card.meetingTimeMs,
                        durationMs = card.durationMs,
                        reason = card.automaticTranscriptionHoldReason,
                        linkedCardId = card.cardId,
                    ),
                )
            }
    }

    // Does nothing unless the session id resolves to exactly one current held or approved row.
    fun playLocalHold(sessionId: String) {
        currentLocalHold(sessionId)?.let(::listen)
    }

    fun deleteLocalHold(sessionId: String) {
        currentLocalHold(sessionId)?.let(::requestDiscard)
    }

    // singleOrNull returns null both when nothing matches and when several rows share the session
    // id.
    private fun currentLocalHold(sessionId: String): PendingPhoneCard? {
        val token = OwnedAudioUpload.capture(activity) ?: return null
        return rows.singleOrNull { card ->
            card.sessionId == sessionId &&
                card.owner == token.ownerFingerprint &&
                (card.automaticTranscriptionHoldReason != null || card.automaticTranscriptionApproved)
        }
    }

    // Closes batch dialogs from another epoch, keeps the banner hidden with its text cleared, and
    // closes open sheets whose row is gone.
    private fun renderBanner() {
        localBatchEpoch?.let { epoch ->
            if (OwnedAudioUpload.capture(activity) != epoch) {
                // Batch dialogs opened under another account epoch are closed.
                localBatchDialog?.dismiss()
                localBatchProgress?.dismiss()
                localBatchProgress = null
                discardDialog?.dismiss()
                localBatchEpoch = null
                localBatchOperation = null
                discardRunning = false
            }
        }
        // The banner is set hidden and emptied on every render, whatever rows exist.
        banner.visibility = View.GONE
        banner.text = ""
        val shown = presentedEntry
        // Close the open entry once its audio is no longer among the rows.
        if (shown != null && rows.none { it.sameAudio(shown) }) {
            dialog?.dismiss()
            presentedEntry = null
        }
        if (banner.visibility == View.VISIBLE) return
        // With no entry presented, any remaining chooser dialog is closed as well.
        if (presentedEntry == null) dialog?.dismiss()
    }

    /** Opens the local hold for a cloud card, or the cloud recording when no hold matches. */
    fun showForCard(cardId: String) {
        val token = OwnedAudioUpload.capture(activity) ?: return
        // A new generation also makes every earlier targeted presentation fail its
        // isCurrentPresentation check.
        val generation = ++presentationGeneration
        owner.lifecycleScope.launch {
            try {
                val recovered = PendingPhoneCards.visiblePending(activity.applicationContext)
                // A slow read cannot outlive stop/resume or an ownership change.
                if (!isCurrentPresentation(generation, token)) return@launch
                // Replaces rows directly without refreshing indexed holds or discard protection,
                // which keep their last values.
                rows = recovered.filter { it.owner == token.ownerFingerprint }
                unavailable = false
                // Exactly one held row for this card id is required; zero or several matches fall
                // back to cloud playback.
                val targeted = rows.filter {
                    it.cardId == cardId && it.automaticTranscriptionHoldReason != null
                }.singleOrNull()
                dialog?.dismiss()
                if (targeted == null) {
                    activity.startActivity(
                        AudioPlayV3Activity.newInstanceForCloudRecording(activity, cardId, token),
                    )
                    return@launch
                }
                listen(targeted)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // The failure is reported only if the user is still waiting on this presentation.
                if (isCurrentPresentation(generation, token)) {
                    Toast.makeText(activity, R.string.pending_phone_unavailable, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Checks generation, account epoch, suppression and lifecycle after each await point. */
    private fun isCurrentPresentation(generation: Long, token: AccountEpochToken): Boolean =
        generation == presentationGeneration &&
            OwnedAudioUpload.capture(activity) == token &&
            !presentationSuppressed &&
            owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    // Opens the chooser that lists bannerRows, unless ownership has changed or the last refresh
    // failed.
    private fun show() {
        // Opening the generic recovery chooser supersedes any earlier targeted preview flow.
        presentedEntry = null
        // Re-capture the owner before revealing any row.
        val token = OwnedAudioUpload.capture(activity)
        val ownerFingerprint = token?.ownerFingerprint
        // Rows of another owner are dropped and reloaded instead of shown.
        if (rows.any { it.owner != ownerFingerprint }) {
            rows = emptyList()
            banner.visibility = View.GONE
            dialog?.dismiss()
            owner.lifecycleScope.launch { refresh() }
            return
        }
        if (unavailable) {
            Toast.makeText(activity, R.string.pending_phone_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // The chooser lists these rows and indexes into the same list, so positions stay aligned
        // even if rows changes while it is open.
        val visible = bannerRows()
        val labels = visible.map { entry ->
            val date = Date(entry.meetingTimeMs)
            val time = DateFormat.getMediumDateFormat(activity).format(date) + " " +
                DateFormat.getTimeFormat(activity).format(date)
            // Prefer the inspected duration over the capture estimate; invalid values are not shown.
            val duration = (
                entry.capturedVoiceInspection?.durationMs?.takeIf { it >= 0L }
                    ?: entry.durationMs.takeIf { it > 0L }
                )
                ?.let { " · " + (DurationFormatter.format(it) ?: "00:00") } ?: ""
            time + duration
        }
        dialog?.dismiss()
        val created = AlertDialog.Builder(activity)
            .setTitle(R.string.pending_phone_title)
            .setItems(labels.toTypedArray()) { _, index -> showEntry(visible[index]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dialog = created
        // The long click is consumed only if the row's discard is AVAILABLE, and then
        // showLocalSelection's result is returned; otherwise false leaves the event unconsumed.
        created.listView?.setOnItemLongClickListener { _, _, index, _ ->
            visible[index]
                .takeIf { discardProtection[it.sessionId] == PhoneUploadDiscardProtection.AVAILABLE }
                ?.let(::showLocalSelection)
                ?: false
        }
    }

    /** Enter the same recorded-local selection from an explicit card-menu interaction. */
    fun selectLocalFromCard(cardId: String): Boolean {
        // Uses the first visible row that has this card id; returns false when none exists or its
        // discard is not AVAILABLE.
        val card = visibleRows().firstOrNull { it.cardId == cardId } ?: return false
        if (discardProtection[card.sessionId] != PhoneUploadDiscardProtection.AVAILABLE) return false
        return showLocalSelection(card)
    }

    // Returns false without showing anything when the row is not a current hold, no epoch is
    // captured, the owner differs or presentation is suppressed.
    fun showLocalHoldMenu(sessionId: String): Boolean {
        val card = currentLocalHold(sessionId) ?: return false
        val token = OwnedAudioUpload.capture(activity) ?: return false
        if (card.owner != token.ownerFingerprint || presentationSuppressed) return false
        // A blank title falls back to the recording's medium-format date.
        val title = card.title.takeIf(String::isNotBlank)
            ?: DateFormat.getMediumDateFormat(activity).format(Date(card.meetingTimeMs))
        val actions = listOf(
            FigActionSheet.Action(
                R.string.entry_play_audio,
                R.drawable.ic_fig_recording_menu_export_audio,
            ) {
                if (isCurrentLocalHoldMenu(token, sessionId, card)) {
                    listen(card)
                }
            },
            FigActionSheet.Action(
                R.string.home_card_menu_select,
                R.drawable.ic_fig_recording_menu_multi,
            ) {
                if (isCurrentLocalHoldMenu(token, sessionId, card)) {
                    if (!showLocalSelection(card)) {
                        Toast.makeText(
                            activity,
                            R.string.home_multi_select_nothing_selectable,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        ).filterIndexed { index, _ -> index == 0 || localSelectionCandidates(token.ownerFingerprint).isNotEmpty() }
        // Each action revalidates the selected row before acting.
        FigActionSheet.show(activity, title, actions)
        // True means the sheet was shown, even if later checks make its actions do nothing.
        return true
    }

    /** Revalidate the selected row and ownership barrier immediately before opening the delegate. */
    private fun isCurrentLocalHoldMenu(
        token: AccountEpochToken,
        sessionId: String,
        card: PendingPhoneCard,
    ): Boolean = !presentationSuppressed &&
        owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
        OwnedAudioUpload.capture(activity) == token &&
        currentLocalHold(sessionId)?.sameAudio(card) == true

    /**
     * Only owned rows with a local file, a hash and available discard protection are eligible.
     */
    private fun localSelectionCandidates(token: String?): List<PendingPhoneCard> =
        visibleRows()
            .filter { card ->
                card.owner == token && !card.localPath.isNullOrBlank() &&
                    !card.sha256.isNullOrBlank() &&
                    discardProtection[card.sessionId] == PhoneUploadDiscardProtection.AVAILABLE
            }
            // One entry per session before dialog indexing.
            .distinctBy(PendingPhoneCard::sessionId)

    // True means the request was handled, including the busy and recording toasts; false only when
    // no epoch is captured or no candidate exists, so callers can fall back.
    private fun showLocalSelection(preselected: PendingPhoneCard): Boolean {
        if (discardRunning || busy) {
            Toast.makeText(activity, R.string.local_batch_deleting, Toast.LENGTH_SHORT).show()
            return true
        }
        if (PhoneRecordingService.hasUnfinishedRecording()) {
            // No batch deletion while a recording is still unfinished.
            Toast.makeText(activity, R.string.local_batch_recording_busy, Toast.LENGTH_LONG).show()
            return true
        }
        val epoch = OwnedAudioUpload.capture(activity) ?: return false
        val candidates = localSelectionCandidates(epoch.ownerFingerprint)
        if (candidates.isEmpty()) return false
        // Only the row matching the preselected audio starts checked.
        val selected = BooleanArray(candidates.size) { index -> candidates[index].sameAudio(preselected) }
        val labels = candidates.map { card ->
            val date = Date(card.meetingTimeMs)
            val start = DateFormat.getMediumDateFormat(activity).format(date) + " " +
                DateFormat.format("HH:mm:ss", date)
            // Unlike the chooser, this does no validity filtering: the inspected duration wins
            // whenever it is non-null, and a formatter null becomes "00:00".
            val duration = DurationFormatter.format(
                card.capturedVoiceInspection?.durationMs ?: card.durationMs,
            ) ?: "00:00"
            StringBuilder()
                .append(card.title.ifBlank { File(card.localPath.orEmpty()).nameWithoutExtension })
                .append('\n').append(start).append(" · ").append(duration)
                .toString()
        }.toTypedArray<CharSequence>()
        dialog?.dismiss()
        localBatchDialog?.dismiss()
        // Recorded so that renderBanner can close this selection if the account changes.
        localBatchEpoch = epoch
        // lateinit lets the multi-choice listener refer to the dialog before the builder has
        // produced it.
        lateinit var selectionDialog: AlertDialog
        selectionDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.home_multi_select_title_empty)
            .setMultiChoiceItems(labels, selected) { _, index, checked ->
                selected[index] = checked
                updateSelection(selected, selectionDialog)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.home_multi_select_select_all, null)
            .setPositiveButton(R.string.home_card_delete, null)
            .create().also { localBatchDialog = it }
        selectionDialog.setOnShowListener {
            updateSelection(selected, selectionDialog)
            selectionDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                // Toggles all: with 2 of 3 rows checked every row becomes checked, and with 3 of 3
                // every row becomes unchecked.
                val newValue = !selected.all { it }
                selected.fill(newValue)
                for (index in selected.indices) {
                    // The list view is updated by hand because it does not observe the selected
                    // array.
                    selectionDialog.listView.setItemChecked(index, newValue)
                }
                updateSelection(selected, selectionDialog)
            }
            selectionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Entries keep candidate order; the empty guard backs up the disabled button.
                val entries = candidates.filterIndexed { index, _ -> selected[index] }
                if (entries.isEmpty()) return@setOnClickListener
                selectionDialog.dismiss()
                confirmLocalBatch(entries, epoch)
            }
        }
        selectionDialog.show()
        return true
    }

    // The title shows the count, the delete button is enabled only when the count is above zero,
    // and the neutral label reads deselect all only when every row is checked, as with 3 of 3.
    private fun updateSelection(selected: BooleanArray, dialog: AlertDialog) {
        val count = selected.count { it }
        dialog.setTitle(activity.getString(R.string.home_multi_select_title_count, count))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = count > 0
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(
            if (count == selected.size) R.string.home_multi_select_deselect_all
            else R.string.home_multi_select_select_all,
        )
    }

    // The epoch and running checks are repeated inside the action because the confirmation can
    // stay open while the account changes or another batch starts.
    private fun confirmLocalBatch(entries: List<PendingPhoneCard>, epoch: AccountEpochToken) {
        if (OwnedAudioUpload.capture(activity) != epoch || discardRunning) return
        discardDialog = FigDialog.Builder(activity)
            .setTitle(R.string.local_batch_delete_title)
            .setMessage(R.string.local_batch_delete_warning)
            .setPrimaryAction(R.string.home_card_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                if (OwnedAudioUpload.capture(activity) != epoch || discardRunning) return@setPrimaryAction
                discardRunning = true
                // A fresh id is made for each attempt, retries included, so results of an earlier
                // attempt no longer match.
                val operation = UUID.randomUUID()
                localBatchOperation = operation
                localBatchProgress = AlertDialog.Builder(activity)
                    .setTitle(R.string.local_batch_delete_title)
                    .setMessage(activity.getString(R.string.local_batch_delete_progress, 0, entries.size))
                    .setPositiveButton(R.string.ai_share_close, null).show()
                val appContext = activity.applicationContext
                // The weak reference keeps the long-running batch from holding this object and its
                // activity alive.
                val requester = WeakReference(this)
                // The batch runs on the deletion coordinator's scope; this screen is held only weakly.
                val sdkScope = FileSyncCoordinator.getInstance(appContext).deletionCoordinator.scope
                sdkScope.launch {
                    // Only the application context, the entries, the epoch, the weak requester and
                    // the operation id are handed to the coroutine.
                    confirmLocalBatch(appContext, entries, epoch, requester, operation)
                }
            }
            .setSecondaryAction(android.R.string.cancel)
            .show()
    }

    // Ignored unless the operation is still the current one and the account epoch is unchanged.
    internal fun updateLocalBatchProgress(
        operation: UUID,
        epoch: AccountEpochToken,
        completed: Int,
        total: Int,
    ) {
        if (localBatchOperation == operation && OwnedAudioUpload.capture(activity) == epoch) {
            localBatchProgress?.setMessage(
                activity.getString(R.string.local_batch_delete_progress, completed, total),
            )
        }
    }

    // The first result for the current operation clears the batch state; later duplicates are
    // ignored because the operation is cleared.
    internal fun showLocalBatchResult(
        operation: UUID,
        epoch: AccountEpochToken,
        deleted: Int,
        failed: Int,
        skipped: Int,
        failedEntries: List<PendingPhoneCard>,
    ) {
        if (localBatchOperation != operation) return
        localBatchOperation = null
        localBatchProgress?.dismiss()
        localBatchProgress = null
        discardRunning = false
        // The physical operation remains complete, but stale-epoch UI must not report or refresh.
        if (
            OwnedAudioUpload.capture(activity) != epoch ||
            !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            return
        }
        // The refresh is launched before the result dialog, so the list reflects the deletions
        // while the result is shown.
        owner.lifecycleScope.launch { refresh() }
        val result = FigDialog.Builder(activity)
            .setTitle(R.string.local_batch_delete_title)
            .setMessage(activity.getString(R.string.local_batch_delete_result, deleted, failed, skipped))
        if (failedEntries.isNotEmpty()) {
            // Retry reopens confirmation for only the failed entries, under the original epoch.
            result.setPrimaryAction(R.string.retry) { confirmLocalBatch(failedEntries, epoch) }
                .setSecondaryAction(android.R.string.ok)
        } else {
            result.setPrimaryAction(android.R.string.ok) {}
        }
        // Kept in discardDialog so that an epoch change or onStop can close the result.
        discardDialog = result.show()
    }

    // Held rows whose discard is not AVAILABLE go to the playback screen; all other rows get an
    // in-place sheet with retry, listen and, when AVAILABLE, discard.
    private fun showEntry(entry: PendingPhoneCard) {
        // A row with no resolved protection is treated as RETAINED.
        val protection = discardProtection[entry.sessionId] ?: PhoneUploadDiscardProtection.RETAINED
        if (entry.automaticTranscriptionHoldReason != null &&
            protection != PhoneUploadDiscardProtection.AVAILABLE
        ) {
            // Held rows without available discard open the shared playback screen instead.
            val token = OwnedAudioUpload.capture(activity) ?: return
            if (token.ownerFingerprint != entry.owner) return
            dialog?.dismiss()
            activity.startActivity(
                AudioPlayV3Activity.newInstanceForPendingPhone(activity, entry.sessionId, token),
            )
            return
        }
        presentedEntry = entry
        val actionLabel = when {
            entry.automaticTranscriptionHoldReason != null -> R.string.recording_precheck_continue
            else -> R.string.retry
        }
        // Known hold reasons get their own messages; other reasons and unheld rows fall through,
        // for example RETAINED gives the retained text and a null blockedCode gives the will-sync
        // text.
        val message = when (entry.automaticTranscriptionHoldReason) {
            "LOCAL_SHORT_RECORDING_HELD" ->
                R.string.recording_precheck_short
            "LOCAL_NO_SPEECH_HELD" ->
                R.string.recording_precheck_no_speech
            else -> null
        } ?: when {
            protection == PhoneUploadDiscardProtection.RETAINED ->
                R.string.parity_upload_discard_retained
            entry.blockedCode == null -> R.string.recording_saved_offline_will_sync
            else -> R.string.pending_phone_support
        }
        val sheet = AlertDialog.Builder(activity)
            .setTitle(
                if (entry.automaticTranscriptionHoldReason != null) {
                    R.string.device_import_saved_on_phone
                } else {
                    R.string.pending_phone_title
                },
            )
            .setMessage(message)
            .setPositiveButton(actionLabel) { _, _ -> retry(entry) }
            .setNeutralButton(R.string.pending_phone_listen) { _, _ -> listen(entry) }
            .setNegativeButton(android.R.string.cancel, null)
        // The discard control is offered only when discard is available.
        if (protection == PhoneUploadDiscardProtection.AVAILABLE) {
            // The inflated discard control closes this sheet before asking for confirmation.
            sheet.setView(
                activity.layoutInflater.inflate(R.layout.view_pending_phone_discard, null)
                    .apply {
                        findViewById<View>(R.id.pending_phone_discard).setOnClickListener {
                            dialog?.dismiss()
                            requestDiscard(entry)
                        }
                    },
            )
        }
        dialog = sheet.show()
        // Blocked rows and busy state disable the positive action.
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
            ?.isEnabled = entry.blockedCode == null && !busy
        // Listen/Discard can replace this sheet without going through Cancel.
        val presentation = dialog
        // State is cleared only if this sheet is still the current dialog, because a later dialog
        // may already have replaced it.
        presentation?.setOnDismissListener {
            if (dialog == presentation) {
                presentedEntry = null
                dialog = null
            }
        }
    }

    // Prepares the discard off the UI path, then asks for confirmation; busy stays set until the
    // confirmation closes without a discard starting.
    private fun requestDiscard(entry: PendingPhoneCard) {
        if (busy) return
        // Ignore while a discard confirmation is already open.
        if (discardDialog?.isShowing == true) return
        val token = OwnedAudioUpload.capture(activity) ?: return
        if (token.ownerFingerprint != entry.owner) return
        busy = true
        owner.lifecycleScope.launch {
            val discard = PhoneUploadDiscard(activity.applicationContext)
            val confirmation = try {
                // Any failure while preparing is treated as no confirmation.
                discard.preparePending(entry)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            val current = OwnedAudioUpload.capture(activity)
            // A changed epoch or a stopped owner abandons the discard silently and releases busy.
            if (current != token || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                busy = false
                return@launch
            }
            if (confirmation == null) {
                busy = false
                // Protection is checked again to tell a retained recording apart from a failed
                // preparation in the message.
                val retained = discard.protection(entry) == PhoneUploadDiscardProtection.RETAINED
                Toast.makeText(
                    activity,
                    if (retained) R.string.parity_upload_discard_retained
                    else R.string.parity_upload_discard_failed,
                    Toast.LENGTH_LONG,
                ).show()
                refresh()
                return@launch
            }
            // Without a cloud card, the local-only confirmation text is used; both texts name the
            // canonical file.
            val emptyLocalCard = confirmation.cloudCardId == null
            val message = activity.getString(
                if (emptyLocalCard) R.string.parity_pending_discard_local_confirmation
                else R.string.parity_upload_discard_confirmation,
                File(confirmation.canonicalPath).name,
            )
            discardDialog = FigDialog.Builder(activity)
                .setTitle(R.string.parity_upload_discard)
                .setMessage(message)
                .setPrimaryAction(R.string.parity_upload_discard, FigDialog.ActionTone.DESTRUCTIVE) {
                    // Set before launching so the dismiss listener, which also runs when this
                    // action closes the dialog, keeps busy held.
                    discardRunning = true
                    owner.lifecycleScope.launch {
                        discardPendingRecording(discard, confirmation, token, entry)
                    }
                }
                .setSecondaryAction(android.R.string.cancel)
                .setOnDismissListener { if (!discardRunning) busy = false }
                .show()
        }
    }

    // Consent comes first; the consent gate gets this same call as its callback, so the retry can
    // run again once consent is accepted.
    private fun retry(entry: PendingPhoneCard) {
        if (busy) return
        if (!AiConsentGate.isAccepted()) {
            consentDialog?.dismiss()
            consentDialog = AiConsentGate.ensureAccepted(activity, { retry(entry) })
            return
        }
        val token = OwnedAudioUpload.capture(activity) ?: return
        if (token.ownerFingerprint != entry.owner) return
        // Released only in the finally block below, whatever path the coroutine takes.
        busy = true
        owner.lifecycleScope.launch {
            try {
                // The entry must still be pending before any retry is requested.
                val current = PendingPhoneCards.visiblePending(activity.applicationContext)
                // A recording that is no longer pending is reported and refreshed only for the
                // same owner.
                if (current.none { it.sameAudio(entry) }) {
                    if (OwnedAudioUpload.capture(activity) == token) {
                        Toast.makeText(activity, R.string.pending_phone_updated, Toast.LENGTH_LONG).show()
                        refresh()
                    }
                    return@launch
                }
                if (entry.objectKey == null) {
                    // Recordings without an uploaded object pass the voice gate first.
                    val source = PendingPhoneCards.localSourceForSession(
                        activity.applicationContext,
                        entry.sessionId,
                    ) ?: return@launch
                    // The check block throws cancellation if the owner changes or consent is
                    // withdrawn; the rethrow below ends the coroutine and finally still releases
                    // busy.
                    val confirmed = ManualRecordingVoiceGate.confirm(activity, owner, listOf(source)) {
                        if (OwnedAudioUpload.capture(activity) != token || !AiConsentGate.isAccepted()) {
                            throw CancellationException("Recording owner changed")
                        }
                    }
                    if (!confirmed) return@launch
                }
                if (OwnedAudioUpload.capture(activity) != token) return@launch
                // Read again after the voice gate, which may have taken a long time.
                val latest = PendingPhoneCards.visiblePending(activity.applicationContext)
                if (latest.none { it.sameAudio(entry) }) return@launch
                // Continuation is tried only for unheld rows; when it succeeds, short-circuiting
                // skips recovery, and held rows or a failed continuation use recoverCurrent with
                // approval, which succeeds when it returns above zero.
                val continuationRequested = entry.automaticTranscriptionHoldReason == null &&
                    PhoneRecordingService.retryPendingContinuation(token, entry.sessionId)
                val recovered = !continuationRequested &&
                    PendingPhoneCards.recoverCurrent(activity.applicationContext, onlySessionId = entry.sessionId, approveHeldTranscription = true) > 0
                if (OwnedAudioUpload.capture(activity) != token) return@launch
                Toast.makeText(
                    activity,
                    if (continuationRequested || recovered) R.string.pending_phone_retry_requested
                    else R.string.phone_ai_retry_failed,
                    Toast.LENGTH_LONG,
                ).show()
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "retry_failed type=${e::class.java.simpleName}")
                if (OwnedAudioUpload.capture(activity) == token) {
                    Toast.makeText(activity, R.string.phone_ai_retry_failed, Toast.LENGTH_LONG).show()
                }
            } finally {
                busy = false
            }
        }
    }

    // Held or approved rows open the playback screen; other rows load their local source and play
    // in a small preview dialog.
    private fun listen(entry: PendingPhoneCard) {
        val token = OwnedAudioUpload.capture(activity) ?: return
        if (token.ownerFingerprint != entry.owner) return
        if (entry.automaticTranscriptionHoldReason != null || entry.automaticTranscriptionApproved) {
            // Held or approved rows use the shared playback screen.
            dialog?.dismiss()
            activity.startActivity(
                AudioPlayV3Activity.newInstanceForPendingPhone(activity, entry.sessionId, token),
            )
            return
        }
        // Other rows are previewed in place from their local source.
        owner.lifecycleScope.launch {
            val source = try {
                PendingPhoneCards.localSourceForSession(activity.applicationContext, entry.sessionId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (OwnedAudioUpload.capture(activity) != token ||
                !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return@launch
            }
            if (source == null) {
                Toast.makeText(activity, R.string.fig_recording_audio_load_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Only one player exists at a time; the previous one is released before a new one is
            // made.
            player?.release()
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            presentedEntry = entry
            dialog = AlertDialog.Builder(activity).setTitle(R.string.pending_phone_listen)
                .setMessage(if (entry.automaticTranscriptionHoldReason != null) {
                    R.string.device_import_saved_on_phone
                } else {
                    R.string.recording_saved_offline_will_sync
                })
                .setPositiveButton(android.R.string.ok, null).create()
            val preview = dialog
            // Always releases this preview's own player, but clears the shared references only if
            // they still point at this preview.
            dialog?.setOnDismissListener {
                mediaPlayer.release()
                if (player === mediaPlayer) player = null
                if (dialog === preview) {
                    presentedEntry = null
                    dialog = null
                }
            }
            // Playback starts only if the owner and lifecycle are still current when preparation
            // finishes.
            mediaPlayer.setOnPreparedListener { prepared ->
                if (OwnedAudioUpload.capture(activity) == token &&
                    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    prepared.start()
                } else {
                    // Dismissal releases the player.
                    dialog?.dismiss()
                }
            }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                Toast.makeText(activity, R.string.fig_recording_audio_load_failed, Toast.LENGTH_LONG).show()
                dialog?.dismiss()
                // Returning true marks the error as handled.
                true
            }
            try {
                mediaPlayer.setDataSource(source)
                // Preparation is asynchronous, so the dialog is shown before playback starts.
                mediaPlayer.prepareAsync()
                dialog?.show()
            } catch (e: Exception) {
                Log.w(TAG, "local_preview_failed type=${e::class.java.simpleName}")
                mediaPlayer.release()
                player = null
                Toast.makeText(activity, R.string.fig_recording_audio_load_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // Every resume reloads, which catches recordings that changed while the screen was away.
        owner.lifecycleScope.launch { refresh() }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Invalidates targeted presentations still running from before the pause.
        presentationGeneration += 1L
    }

    // Closes transient dialogs and cancels targeted presentations; a preview's player is released
    // by its dialog's dismiss listener.
    override fun onStop(owner: LifecycleOwner) {
        localBatchProgress?.dismiss()
        localBatchDialog?.dismiss()
        presentationGeneration += 1L
        presentedEntry = null
        dialog?.dismiss()
        discardDialog?.dismiss()
    }

    // Releases every dialog and the player.
    override fun onDestroy(owner: LifecycleOwner) {
        localBatchDialog?.dismiss()
        localBatchProgress?.dismiss()
        localBatchProgress = null
        localBatchDialog = null
        dialog?.dismiss()
        consentDialog?.dismiss()
        discardDialog?.dismiss()
        player?.release()
        player = null
    }

}

/**
 * Log tag for the refresh, retry and preview warnings.
 */
private const val TAG = "PendingPhoneRecovery"

/** A local audio journey whose automatic transcription is held, named by its cloud card. */
internal data class LocalAudioJourney(val cardId: String, val holdReason: String, val generation: Long)

/** Local audio journeys of this process; Home derives from them the local holds its cards show. */
internal object LocalAudioJourneyRegistry {
    /**
     * Replacing the list emits to collectors; init collects it only while the owner is started.
     */
    val state = MutableStateFlow<List<LocalAudioJourney>>(emptyList())
}

/** Generation of the workbench's local tasks; journeys of an older generation are stale. */
internal object WorkbenchLocalTaskGeneration {
    @Volatile
    private var generation = 0L

    fun current(): Long = generation
}

// Keyed by cloud card id, like representedLocalHolds; only journeys of the current generation count.
@Suppress("ClassName")
private object representedLocalAutomaticHolds {
    /**
     * Journeys from [(c1,R,3),(c2,S,2)] at generation 3 give {c1: R}; if one card has two journeys
     * of the same generation, associate keeps the last.
     */
    fun resolve(journeys: List<LocalAudioJourney>, generation: Long): Map<String, String> =
        journeys.filter { it.generation == generation }.associate { it.cardId to it.holdReason }
}
