/*
 * Loads a recording's card for the detail screen, keeps it fresh by polling, and drives the shared
 * load-error bar. A visible read starts in onStart, or in startInitialLoad, which may first stop a
 * realtime meeting. fetchRemoteCard captures a display ticket, an account snapshot and an owner
 * token before the request, and every later step checks them through isCurrentRead before
 * rendering, caching or writing back. While the status counts as processing, schedulePollOrStop
 * re-posts fetchRemoteCard. The three error fields feed renderLoadError, and only one card or stop
 * request may be in flight at a time.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.ainote.aiNoteReadyReadings
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.trans.CloudDeviceMeetingPolicy
import com.bravavio.aiows.android.trans.sanitizeForEntity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Owns remote data loading and refresh orchestration.
 */
class DetailDataLoader(private val activity: RecordingDetailV3Activity) {

    // ── Reactive error tracking ───────────────────────────────────────────
    // cardError : set when loading the card fails.
    // opError   : set when stopping the realtime meeting fails. It is cleared on retry or success.
    private var cardError: Int? = null
    private var opError: Int? = null
    private var transcriptError: Int? = null
    private var isCardReadInFlight = false
    private var isStopRequestInFlight = false
    internal val displayReads = VisibleReadSession {
        com.bravavio.aiows.android.common.network.CardCacheReadRevision.forCard(
            activity.mCardId
        )
    }

    /**
     * Transcript failures are left out, so a transcript-only error does not count as a card load
     * failure.
     */
    val hasCardLoadError: Boolean get() = cardError != null || opError != null

    /**
     * cardError wins over transcriptError. For example, cardError = error_timeout with
     * transcriptError = error_network gives false. Any stop failure also gives false.
     */
    val hasNetworkReadError: Boolean
        get() = opError == null &&
            (cardError ?: transcriptError) == R.string.error_network

    fun onTranscriptLoadFailed(error: Throwable? = null) {
        // Failures that arrive while the screen is not visible are dropped.
        if (!displayReads.isVisible) return
        transcriptError = errorMessage(error)
        renderLoadError()
    }

    fun onTranscriptLoadSucceeded() {
        transcriptError = null
        renderLoadError()
    }

    /**
     * A null error, or one the classifier does not map, falls back to the generic server message.
     * A failed stop response without a throwable ends up here.
     */
    private fun errorMessage(error: Throwable?): Int = when {
        error is java.util.concurrent.TimeoutException -> R.string.error_timeout
        else -> error?.let(com.bravavio.aiows.android.common.network.NetworkErrorClassifier::messageResOrNull)
            ?: R.string.error_500_server
    }

    /** Render the error bar: hidden ↔ visible based on the error flags. */
    fun renderLoadError() {
        // Priority is stop error, then card error, then transcript error.
        val errorMsg = opError ?: cardError ?: transcriptError
        val showError = errorMsg != null
        activity.mBinding.recordingLoadError.visibility = if (showError) View.VISIBLE else View.GONE
        // Retry is disabled and dimmed while a read or a stop is in flight, so a tap cannot start
        // a second request.
        activity.mBinding.recordingLoadRetry.isEnabled = !isCardRequestInFlight()
        activity.mBinding.recordingLoadRetry.alpha = if (isCardRequestInFlight()) 0.5f else 1f
        // A network read error replaces the raw message with an offline notice, chosen by whether
        // a card is already held locally.
        val displayMsg = if (hasNetworkReadError) {
            if (activity.mCard == null) R.string.meeting_detail_offline_unavailable
            else R.string.meeting_detail_offline_saved
        } else {
            errorMsg
        }
        displayMsg?.let {
            activity.mBinding.recordingLoadErrorMessage.updateIfChanged(
                activity.getText(it)
            )
        }
        // The note and translation controllers are told only when the offline state flips, not on
        // every render.
        if (showingNetworkReadError != hasNetworkReadError) {
            showingNetworkReadError = hasNetworkReadError
            activity.aiNoteController.onMeetingTabChanged()
            activity.translationController.refreshNoticeVisibility()
        }
    }

    /**
     * Holds the offline state that was last announced to the note and translation controllers.
     */
    private var showingNetworkReadError = false

    /**
     * Cancels any queued poll first, so a failed load stops auto-refresh until retry or onStart.
     */
    private fun onCardLoadFailed(error: Throwable? = null, message: Int = errorMessage(error)) {
        cancelPendingPoll()
        cardError = message
        renderLoadError()
        activity.renderCard()
    }

    // ── Operation polling / auto-refresh ──────────────────────────────────
    private var pollGetCardCount = 0
    /**
     * Each poll waits 1500 ms, so 240 polls allow about 6 minutes of processing before giving up.
     */
    private val pollGetCardMax = 240
    private var pollRunnable: Runnable? = null

    // ── Transcript guards ─────────────────────────────────────────────────
    private var lastObservedStatus: Int? = null

    // ── Initial load policy ───────────────────────────────────────────────
    private var initialFrom: Int = 1
    /**
     * Stops the stop-meeting call from being sent twice. It is reset on failure so retry can send
     * it again.
     */
    private var hasRequestedStopMeeting = false

    /**
     * Retry clears all three errors and the poll budget, then replays startInitialLoad with the
     * last from value.
     */
    init {
        activity.mBinding.recordingLoadRetry.setOnClickListener {
            if (isCardRequestInFlight()) return@setOnClickListener
            cardError = null
            opError = null
            transcriptError = null
            pollGetCardCount = 0
            cancelPendingPoll()
            renderLoadError()
            startInitialLoad(initialFrom)
        }
    }

    internal fun isCardRequestInFlight(): Boolean {
        return isStopRequestInFlight || isCardReadInFlight
    }
    /**
     * When from is 0 and a task id exists, the meeting is stopped before the card is read.
     * Otherwise a load only happens if there is a card id or an existing card.
     */
    fun startInitialLoad(from: Int) {
        initialFrom = from
        // Realtime meeting with a task: stop it first, then load the card
        if (from == 0 && activity.mTaskId.isNotEmpty()) {
            activity.setDirty(true)
            activity.renderCard()
            stopRealtimeMeetingAndLoad()
            return
        }
        if (activity.mCardId.isNotEmpty() || activity.mCard != null) {
            loadCardData()
        }
    }

    fun onDestroy() {
        onStop()
    }

    /**
     * Does nothing unless the session enters a new visit. opError is kept, so a failed stop stays
     * on the bar across visits.
     */
    fun onStart() {
        if (!displayReads.enter()) return
        cardError = null
        transcriptError = null
        pollGetCardCount = 0
        activity.transcriptController.prepareForegroundRead()
        renderLoadError()
        fetchRemoteCard()
    }

    /**
     * Clears the read flag so the next visit is not blocked by an abandoned read.
     * isStopRequestInFlight is left as is.
     */
    fun onStop() {
        displayReads.leave()
        isCardReadInFlight = false
        cancelPendingPoll()
    }

    private fun stopRealtimeMeetingAndLoad() {
        // Once a stop has been requested, later calls go straight to loading the card.
        if (hasRequestedStopMeeting) {
            loadCardData()
            return
        }
        if (isCardRequestInFlight()) {
            return
        }
        isStopRequestInFlight = true
        hasRequestedStopMeeting = true
        // This stop request is held in the activity's disposables, not tracked by the display
        // session, so it still completes after onStop.
        val disposable = activity.mAlibabaViewModel.stopRealtimeMeeting(
            com.bravavio.aiows.android.common.alibaba.bean.StopMeetingConfig(taskId = activity.mTaskId)
        )
            .subscribeOn(Schedulers.io())
            .withDetailLoadPolicy()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    isStopRequestInFlight = false
                    if (response.success) {
                        Log.d("RecordingDetailV3", "stopRealtimeMeeting success, taskId=${activity.mTaskId}")
                        opError = null
                        loadCardData()
                    } else {
                        // A rejected stop is reported with the fallback server message, since
                        // there is no throwable to classify.
                        hasRequestedStopMeeting = false
                        opError = errorMessage(null)
                        onCardLoadFailed(null)
                    }
                },
                { error ->
                    Log.e("RecordingDetailV3", "stopRealtimeMeeting failed", error)
                    hasRequestedStopMeeting = false
                    isStopRequestInFlight = false
                    opError = errorMessage(error)
                    onCardLoadFailed(error)
                }
            )
        activity.disposables.add(disposable)
    }

    /**
     * Renders whatever card is held locally before fetching, so the screen is not blank while the
     * request runs.
     */
    private fun loadCardData() {
        activity.renderCard()
        if (activity.mCardId.isNotEmpty()) {
            fetchRemoteCard()
        }
    }

    fun maybeLoadTranscriptOnce(status: Int?) {
        // Any outstanding error suppresses the transcript load.
        if (hasCardLoadError || transcriptError != null) return
        // For processing statuses, the transcript loads only once the card shows one has been
        // materialized.
        if (isProcessingStatus(status)) {
            val info = activity.mCard?.payload?.info
            val links = activity.mCard?.payload?.links
            if (!CloudDeviceMeetingPolicy.hasMaterializedTranscript(info, links)) return
        }
        activity.transcriptController.maybeRefreshOnce()
    }

    fun refreshCardAfterSpeakerRename() {
        fetchRemoteCard()
    }

    /**
     * Waits up to 20 s, checking every 50 ms, for an in-flight request to end. If it is still
     * running, withTimeout throws to the caller. The poll budget is then reset before fetching.
     */
    suspend fun refreshAfterSummaryRetry(current: () -> Boolean) {
        withTimeout(20_000) {
            while (isCardRequestInFlight() && current()) delay(50)
        }
        if (!current()) return
        pollGetCardCount = 0
        cardError = null
        cancelPendingPoll()
        fetchRemoteCard()
    }

    fun refreshForRetranscribe() {
        fetchRemoteCard(silent = true)
    }

    fun refreshAfterContentReplaced() {
        fetchRemoteCard()
    }

    /**
     * Returns quietly when there is no card id, a request is in flight, no visible ticket exists,
     * or no owner can be captured.
     */
    private fun fetchRemoteCard(silent: Boolean = false) {
        if (activity.mCardId.isEmpty()) return
        if (isCardRequestInFlight()) return
        val displayTicket = displayReads.ticket() ?: return
        val gate = com.bravavio.aiows.android.auth.AccountEpochGates.get(activity.applicationContext)
        val accountSnapshot = gate.snapshot()
        val ownerFingerprint = accountSnapshot.ownerFingerprint ?: return
        val ownerToken = gate.capture(ownerFingerprint) ?: return
        // The revision is captured before the request so confirmAccess can detect changes made
        // while it was in flight.
        val projectionRevision = aiNoteReadyReadings.revision(
            ownerToken,
            activity.mCardId
        )
        val retranscribeGeneration = activity.retranscribeController.detailGeneration()
        val fixture = activity.retranscribeFixture
        // A retranscribe fixture replaces the network read entirely. No in-flight flag is set and
        // no poll is scheduled.
        if (fixture != null) {
            val card = fixture.detail()
            activity.mCard = card
            activity.renderCard()
            activity.retranscribeController.onDetailFetched(card, retranscribeGeneration)
            return
        }
        // Setting the flag and rendering here disables retry for the life of the request.
        cancelPendingPoll()
        isCardReadInFlight = true
        renderLoadError()

        // Silent reads use the poll policy, and user-visible reads use the load policy.
        val single = activity.mCardViewModel.getCard(activity.mCardId)
            .subscribeOn(Schedulers.io())
            .let { if (silent) it.withDetailPollPolicy() else it.withDetailLoadPolicy() }
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = single.subscribe(
            { response ->
                if (!finishCardRead(displayTicket, accountSnapshot, gate, ownerToken)) return@subscribe
                if (!response.success || response.data == null) {
                    onCardFetchFailed(silent)
                    return@subscribe
                }
                cardError = null
                renderLoadError()
                val remoteCard = response.data ?: return@subscribe
                val remoteUserId = remoteCard.user_id
                // A card for another id, without a user, or owned by a different account
                // fingerprint is treated as revoked. Nothing from it is rendered or cached.
                if (remoteCard.card_id != activity.mCardId ||
                    remoteUserId.isNullOrBlank() ||
                    AccountEpochGates.fingerprintFor(remoteUserId) != ownerToken.ownerFingerprint
                ) {
                    activity.onAiNoteAccessRevoked()
                    return@subscribe
                }
                if (!aiNoteReadyReadings.confirmAccess(
                        ownerToken,
                        activity.mCardId,
                        projectionRevision
                    )
                ) {
                    // A failed confirmation that is not an outright denial means the revision
                    // moved, so the card is read again with the same silence.
                    if (!aiNoteReadyReadings.accessDenied(ownerToken, activity.mCardId)) {
                        fetchRemoteCard(silent)
                    }
                    return@subscribe
                }
                // A silent read that finds the card unchanged during processing only informs the
                // retranscribe controller. It skips transcript, cache and polling.
                if (silent &&
                    activity.retranscribeController
                        .isUnchangedWhileProcessing(remoteCard)
                ) {
                    activity.retranscribeController
                        .onDetailFetched(remoteCard, retranscribeGeneration)
                    return@subscribe
                }
                // Read before onCardFetched so onTranscriptReplaced receives both the old and the
                // new raw transcript id.
                val previousRawTranscriptId = activity.mCard?.payload
                    ?.links
                    ?.rawTranscriptId
                // A true result means the transcript was replaced, which also clears any earlier
                // transcript error.
                if (activity.transcriptController.onCardFetched(
                        remoteCard,
                        displayTicket,
                        ownerToken
                    ) {
                        isCurrentRead(displayTicket, accountSnapshot, gate, ownerToken)
                    }
                ) {
                    transcriptError = null
                    renderLoadError()
                    activity.onTranscriptReplaced(
                        previousRawTranscriptId,
                        remoteCard.payload?.links?.rawTranscriptId
                    )
                }
                // Cache the fetched card while this read is still current.
                val cachePersistJob = activity.lifecycleScope.launch {
                    // The read is checked before the save and again after it, because the save
                    // suspends and the visit or account can change meanwhile.
                    if (!isCurrentRead(displayTicket, accountSnapshot, gate, ownerToken)) {
                        return@launch
                    }
                    try {
                        if (!com.bravavio.aiows.android.trans.CardDetailCache.saveIfCurrent(
                                activity.applicationContext,
                                remoteCard,
                                ownerToken
                            ) {
                                isCurrentRead(displayTicket, accountSnapshot, gate, ownerToken)
                            }
                        ) {
                            return@launch
                        }
                        if (!isCurrentRead(displayTicket, accountSnapshot, gate, ownerToken)) {
                            return@launch
                        }
                        activity.onFreshPlayerHandoffCardCached()
                    } catch (t: CancellationException) {
                        throw t
                    } catch (t: Exception) {
                        android.util.Log.w(
                            "RecordingDetailV3",
                            "cache fetched card failed, cardId=${remoteCard.card_id}",
                            t
                        )
                    }
                }
                // Ties the cache job to this ticket through the display session.
                displayReads.track(displayTicket, cachePersistJob)
                // Clear stopMeeting-owned error flag (not GetCard errors).
                val meetingStatus = remoteCard.payload?.temp?.meetingTaskStatus
                // Statuses 2, 4, 5 and 6 clear a stop error, but a GetCard error is kept.
                if (meetingStatus in setOf(2, 4, 5, 6) && opError != null) {
                    opError = null
                    renderLoadError()
                }
                if (meetingStatus in setOf(2, 4, 5, 6)) {
                    writeBackTerminalCard(remoteCard, displayTicket, ownerToken) {
                        isCurrentRead(displayTicket, accountSnapshot, gate, ownerToken)
                    }
                }
                // Runs on every accepted response, so processing statuses keep the poll alive.
                schedulePollOrStop(meetingStatus)
                activity.retranscribeController.onDetailFetched(
                    remoteCard,
                    retranscribeGeneration
                )
            },
            { error ->
                if (!finishCardRead(displayTicket, accountSnapshot, gate, ownerToken)) return@subscribe
                onCardFetchFailed(silent, error)
            }
        )
        displayReads.track(displayTicket, disposable)
    }

    private fun isCurrentRead(
        ticket: VisibleReadSession.Ticket,
        snapshot: com.bravavio.aiows.android.auth.AccountEpochGate.Snapshot,
        gate: com.bravavio.aiows.android.auth.AccountEpochGate,
        token: com.bravavio.aiows.android.auth.AccountEpochToken
    ): Boolean {
        // All three must hold: the ticket is still accepted, the account snapshot is unchanged,
        // and the owner token is still valid.
        return displayReads.accepts(ticket) &&
            snapshot == gate.snapshot() &&
            gate.isTokenValid(token)
    }

    private fun finishCardRead(
        ticket: VisibleReadSession.Ticket,
        snapshot: com.bravavio.aiows.android.auth.AccountEpochGate.Snapshot,
        gate: com.bravavio.aiows.android.auth.AccountEpochGate,
        token: com.bravavio.aiows.android.auth.AccountEpochToken
    ): Boolean {
        // A response from an earlier visit leaves the flag alone, because it may now belong to a
        // newer read.
        if (!displayReads.isSameVisit(ticket)) return false
        isCardReadInFlight = false
        if (isCurrentRead(ticket, snapshot, gate, token)) return true
        // The account is unchanged, so read the card again silently.
        if (snapshot == gate.snapshot() && gate.isTokenValid(token)) {
            fetchRemoteCard(silent = true)
        }
        return false
    }

    private fun onCardFetchFailed(silent: Boolean, error: Throwable? = null) {
        // An access failure retires the note reading scope and revokes the title projection for
        // the held card. It skips the error bar and the retranscribe failure callback.
        if (error != null &&
            com.bravavio.aiows.android.ainote.aiNoteAccessFailure(error)
        ) {
            val scope = activity.mCard?.let {
                AiNoteLanguageRepository.readingScope(
                    activity,
                    it,
                    com.bravavio.aiows.android.ainote.AiNoteReadScope.Kind.NOTE_READ
                )
            }
            if (scope != null) {
                aiNoteReadyReadings.retire(scope, true)
                com.bravavio.aiows.android.ainote.RecordingTitleProjection.revoke(
                    com.bravavio.aiows.android.auth.AccountEpochToken(
                        scope.generation,
                        scope.owner
                    ),
                    scope.cardId
                )
            }
            activity.onAiNoteAccessRevoked()
            return
        }
        // Silent failures only re-render to re-enable retry. They do not set cardError or cancel
        // polling.
        if (silent) {
            renderLoadError()
        } else {
            onCardLoadFailed(error)
        }
        activity.retranscribeController.onDetailFetchFailed()
    }
    private fun schedulePollOrStop(status: Int?) {
        cancelPendingPoll()
        // Polling stops while the screen is hidden. onStart restarts it with a fresh budget.
        if (!displayReads.isVisible) return
        lastObservedStatus = status
        activity.transcriptController.syncTranscriptEmptyState()

        if (isProcessingStatus(status)) {
            // Example: with the count at 239 one more poll is posted. The next processing status
            // then fails with async_result_timeout.
            if (pollGetCardCount < pollGetCardMax) {
                pollGetCardCount++
                val r = Runnable { fetchRemoteCard() }
                pollRunnable = r
                activity.mBinding.root.postDelayed(r, 1500L)
            } else {
                android.util.Log.w(
                    "RecordingDetailV3",
                    "Poll fetchRemoteCard exceeded $pollGetCardMax attempts, giving up"
                )
                onCardLoadFailed(null, R.string.async_result_timeout)
            }
        } else {
            // A non-processing status refills the poll budget.
            pollGetCardCount = 0
        }
    }

    fun isProcessingStatus(status: Int?): Boolean {
        // A missing status counts as processing, so such a card keeps being polled.
        return status == null ||
            status == 0 ||
            status == 1 ||
            status == 3
    }

    /**
     * Removes the queued runnable from the root view so no poll fires after cancellation.
     */
    private fun cancelPendingPoll() {
        pollRunnable?.let { activity.mBinding.root.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun writeBackTerminalCard(
        card: com.bravavio.aiows.android.common.network.bean.CardVo,
        readTicket: VisibleReadSession.Ticket,
        ownerToken: AccountEpochToken,
        isCurrentRead: () -> Boolean
    ) {
        val cardId = card.card_id
        // A blank card id skips the write-back.
        if (cardId.isBlank()) return
        val writeJob = activity.lifecycleScope.launch {
            if (!isCurrentRead()) return@launch
            try {
                // A failure to read the current user id is turned into null before sanitizing.
                val currentUserId = try {
                    com.bravavio.aiows.android.auth.ProxyAuthManager
                        .getInstance(activity.applicationContext)
                        .getCurrentUserId()
                } catch (t: Throwable) {
                    null
                }
                val entity = com.bravavio.aiows.android.trans.CardMapper.INSTANCE.toEntity(
                    card.sanitizeForEntity(currentUserId)
                )
                val fingerprint = com.bravavio.aiows.android.auth.AccountEpochGates
                    .fingerprintFor(entity.user_id.orEmpty())
                // The entity is written only if its owner still matches the token the read was
                // made under.
                if (fingerprint != ownerToken.ownerFingerprint) return@launch
                val cardRepo =
                    com.bravavio.aiows.android.home.data.CardRepository
                        .getInstance(activity.applicationContext)
                // The currency check is passed in so the repository can skip a write that has gone
                // stale.
                cardRepo.upsertCardPreservingTranscript(entity) {
                    isCurrentRead()
                }
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                android.util.Log.w(
                    "RecordingDetailV3",
                    "writeBackTerminalCard failed, cardId=$cardId",
                    e
                )
                // A failed write skips the update event.
                return@launch
            }
            try {
                // The update event is posted only if the read is still current after the write.
                if (isCurrentRead()) {
                    com.bravavio.aiows.android.common.eventbus.EventBusUtils.post(
                        com.bravavio.aiows.android.common.eventbus.AppEvent.CardUpdatedEvent(cardId)
                    )
                }
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                android.util.Log.w(
                    "RecordingDetailV3",
                    "writeBackTerminalCard failed, cardId=$cardId",
                    e
                )
            }
        }
        displayReads.track(readTicket, writeJob)
    }

    companion object {
        /**
         * Status 2 is also one of the values that stop polling and trigger the write-back.
         */
        const val STATUS_TRANSCRIBED = 2

        fun isTranscribed(status: Int?): Boolean = status == STATUS_TRANSCRIBED
    }
}

/** Sets [value] only when it differs, so an unchanged message does not relayout the bar. */
private fun android.widget.TextView.updateIfChanged(value: CharSequence) {
    // Compares plain strings, so a change that only affects spans is not applied.
    if (text?.toString() != value.toString()) text = value
}
