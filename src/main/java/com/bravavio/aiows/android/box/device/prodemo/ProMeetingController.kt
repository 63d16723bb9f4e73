package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.ShareCreateResponse
import com.bravavio.aiows.android.common.network.bean.ShareLinkVo
import com.bravavio.aiows.android.home.actions.ShareLinkRepository
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * With the default scope, every launched loop and action resumes on the main dispatcher, and the
 * SupervisorJob keeps one failing child from cancelling the others. The default client takes its
 * validity check and bearer token from ownerAccess.
 */
internal class ProMeetingController(
    private val target: CellularUploadTarget,
    private val ownerAccess: ProMeetingOwnerAccess,
    initialMeetingId: String? = null,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val client: ProLiveClient =
        ProLiveClient(ownerAccess::valid, ownerAccess::bearer),
    private val journal: ProPrepareJournal = ProPrepareJournal.None,
) : ProGuestShareActions {
    /**
     * Meeting, translation, capability and preparation flags; every write replaces it with a copy
     * of the current value.
     */
    private val mutable = MutableStateFlow(ProMeetingState())
    internal val state: StateFlow<ProMeetingState> = mutable.asStateFlow()

    // the account owner supplies the prepare journal; other owners fall back to the none journal.
    constructor(
        app: Application,
        target: CellularUploadTarget,
        initialMeetingId: String? = null,
    ) : this(target, initialMeetingId, AccountProMeetingOwner(app, target))

    /**
     * Takes the account owner once so the same instance serves as ownerAccess and as the source of
     * the prepare journal.
     */
    private constructor(
        target: CellularUploadTarget,
        initialMeetingId: String?,
        owner: AccountProMeetingOwner,
    ) : this(target, owner, initialMeetingId, journal = owner.journal())

    /**
     * Guest share state kept apart from the meeting state; it is reset to empty when the displayed
     * meeting changes or goes away, and by stop().
     */
    private val guestMutable = MutableStateFlow(ProGuestShareState())
    override val guestShares: StateFlow<ProGuestShareState> = guestMutable.asStateFlow()
    /**
     * Base path for every meeting endpoint of this device; deviceId "d1" gives
     * "/v3/devices/d1/meetings".
     */
    private val path: String = "/v3/devices/${target.deviceId}/meetings"
    /**
     * Running meeting-state loop; start() treats an active poll as already started.
     */
    private var poll: Job? = null
    private var action: Job? = null
    private var guestAction: Job? = null
    private var recoveryPoll: Job? = null
    /**
     * Incremented by every start() and stop(); loops and actions capture it as an epoch and drop
     * their results once it differs.
     */
    private var generation = 0L
    /**
     * Set only by close(); from then on valid() is false, so loops end and actions refuse to run.
     */
    private var closed = false
    /**
     * Capabilities are fetched once per start cycle; stop() resets this so the next cycle rereads
     * them.
     */
    private var capabilitiesRead = false
    /**
     * Bumped whenever the chosen meeting changes (prepare, cancel, unavailable prepare); the
     * poll's restore and createGuestShare compare it with a snapshot to discard results that raced
     * such a change.
     */
    private var selectionRevision = 0L
    /**
     * Normalized through ProLiveWire.uuid; while non-null, the poll loads this meeting whenever
     * none is selected, ahead of owner-meeting recovery.
     */
    private var restoreId: String? = initialMeetingId?.let(ProLiveWire::uuid)
    /**
     * Supplies the client request id for guest share creation and observes the grants the server
     * reports.
     */
    private val guestAttempt = ProGuestShareAttempt()
    /**
     * The single prepare request being tracked, either read from the journal or created by
     * prepare(); it outlives a single prepare() call once submitted.
     */
    private var prepareRecovery: PrepareRecoveryIntent? = null
    /**
     * The same intent as prepareRecovery when its outcome should become the displayed meeting;
     * null when a restore id or cancellation took over the selection.
     */
    private var followPrepare: PrepareRecoveryIntent? = null
    // set when the journal could not be read; keeps the action disabled on restore.
    private var journalReadFailed = false

    /**
     * Reads the journal once when the owner is valid, turning a saved entry into an
     * already-submitted intent so the next prepare resumes the same request id instead of sending
     * a second request.
     */
    init {
        if (valid()) {
            try {
                val entry = journal.read()
                if (entry != null) {
                    // A failed check throws IllegalStateException, which the catch below treats as
                    // an unreadable journal, so an entry not in "stream" mode or with an invalid
                    // language pair disables preparation.
                    check(entry.mode == "stream" && ProTranslationLanguages.valid(entry.source, entry.target))
                    val intent = PrepareRecoveryIntent(
                        ProLiveWire.uuid(entry.requestId),
                        entry.mode,
                        entry.target,
                        entry.meetingId?.let(ProLiveWire::uuid),
                        entry.source,
                    ).apply { submitted = true }
                    // Tracked even when a meeting id was handed in, so the recovery loop still
                    // resolves the journaled request.
                    prepareRecovery = intent
                    // only follow the journaled prepare when no meeting id was handed in
                    followPrepare = intent.takeIf { initialMeetingId == null }
                    // The saved languages are shown as the current choice; a null target leaves
                    // translation unselected and "en" only as the default target.
                    mutable.value = mutable.value.copy(
                        translationSelected = entry.target != null,
                        translationSource = entry.source,
                        translationTarget = entry.target ?: "en",
                    )
                }
            } catch (e: Exception) {
                // Blocks prepare() and selectTranslation, keeps preparationPending true, and stops
                // the poll from recovering the owner's meeting.
                journalReadFailed = true
            }
            // Runs whether or not the read succeeded so the flags are correct before start() is
            // called.
            updatePrepareFlags()
        }
    }

    /**
     * False once close() ran or the owner's access is no longer valid; most async results are
     * checked against it before being applied.
     */
    private fun valid(): Boolean = !closed && ownerAccess.valid()

    /**
     * Switches the display to a given meeting id, restarting both loops under a new generation.
     */
    fun restore(id: String) {
        // Bumps the generation and cancels all jobs, so results still in flight for the previous
        // meeting are dropped.
        stop()
        // Keeps a pending prepare from replacing the restored meeting when it resolves.
        followPrepare = null
        restoreId = ProLiveWire.uuid(id)
        // An intent that was submitted but has neither a meeting id nor an unavailable outcome;
        // its language choice is kept because the server may still create that meeting.
        val pending = prepareRecovery?.takeIf { it.meetingId == null && !it.unavailable }
        // Replaces the whole state, so meeting, capabilities and translation start empty until the
        // poll refills them.
        mutable.value = ProMeetingState(
            messageRes = R.string.pro_flow_restoring,
            translationSelected =
                if (pending != null) pending.translationTarget != null
                else mutable.value.translationSelected,
            translationSource =
                if (pending != null) pending.translationSource else mutable.value.translationSource,
            translationTarget =
                if (pending != null) pending.translationTarget ?: "en"
                else mutable.value.translationTarget,
            preparationPending = journalReadFailed || pending != null,
        )
        // Starts fresh loops after the stop() above.
        start()
    }

    /**
     * Launches the recovery loop and the meeting poll under a new epoch; returns without effect
     * while the poll is still active.
     */
    fun start() {
        if (poll?.isActive == true) return
        generation += 1
        // Both loops exit when the generation moves on, the owner becomes invalid or the scope is
        // cancelled.
        val epoch = generation
        // Prepare recovery runs in its own loop, independent of the meeting poll.
        recoveryPoll = scope.launch {
            // Each cycle refreshes auth and tries to resolve the tracked prepare request; any
            // non-cancellation failure waits for the next cycle.
            while (isActive && valid() && generation == epoch) {
                try {
                    refreshAuth()
                    recoverPrepare(epoch)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Retried on the next cycle.
                }
                // Two seconds between recovery attempts, after failures too.
                delay(2000)
            }
        }
        // Each cycle refreshes auth, reads capabilities, restores or refreshes the selected
        // meeting, reads translations and recomputes the preparation flags.
        poll = scope.launch {
            while (isActive && valid() && generation == epoch) {
                try {
                    refreshAuth()
                    // Capability read failures are ignored so state polling continues.
                    try {
                        // Returns early after the first successful read of this cycle.
                        readCapabilities()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                    }
                    // Snapshot of the selection so a prepare or cancellation that happens during
                    // the network read makes the restored result stale.
                    val selection = selectionRevision
                    val current = mutable.value.meeting
                    // No meeting selected: restore it by id or from the owner's meetings.
                    if (current == null && (restoreId != null || (prepareRecovery == null && !journalReadFailed))) {
                        // An explicit restore id wins over owner recovery; a pending prepare
                        // recovery or a failed journal read suppresses owner recovery.
                        val restored = if (restoreId != null) {
                            // Reads the explicitly requested meeting by id.
                            ProMeetingWire.decode(
                                client.json("$path/$restoreId", ProMeetingWire.recordingOutcomeQuery),
                                target.deviceId,
                                restoreId,
                            )
                        } else {
                            // Falls back to the owner's active meeting, or a single meeting whose
                            // recording failed.
                            readOwnerMeeting(includeRecordingFailure = true)
                        }
                        // The restored meeting is dropped when the generation or selection
                        // changed, a meeting was already chosen, a prepare is running, or nothing
                        // was found; the loop then retries on the next cycle.
                        if (valid() && generation == epoch && selectionRevision == selection && mutable.value.meeting == null && !mutable.value.busy && restored != null) {
                            mutable.value = mutable.value.copy(meeting = restored, messageRes = R.string.pro_flow_restored)
                        }
                    } else if (current != null) {
                        // Refreshes the displayed meeting by its id.
                        val dto = try {
                            ProMeetingWire.decode(
                                client.json("$path/${current.id}", ProMeetingWire.recordingOutcomeQuery),
                                target.deviceId,
                                current.id,
                            )
                        } catch (error: ProLiveHttpError) {
                            // A 404 for the meeting produced by the tracked prepare marks the
                            // intent for a ledger lookup, which recoverPrepare then uses instead
                            // of the meeting detail; the error is rethrown so the retry message
                            // shows.
                            val intent = prepareRecovery?.takeIf { it.meetingId == current.id }
                            if (error.status == 404 && intent != null) intent.requiresLedgerLookup = true
                            throw error
                        }
                        // The new read is applied only when the meeting is still the displayed one
                        // under the same epoch and selection, and ProMeetingWire.accept returns
                        // true for the held and new values.
                        if (
                            valid() && generation == epoch && selectionRevision == selection &&
                            mutable.value.meeting?.id == current.id &&
                            ProMeetingWire.accept(mutable.value.meeting, dto)
                        ) {
                            // Runs before the state update so the tracked intent records this
                            // meeting and its journal entry is cleared.
                            settleTerminal(dto)
                            // Translation entries are kept only as far as retainExact matches them
                            // to the updated meeting.
                            mutable.value = mutable.value.copy(
                                meeting = dto,
                                messageRes = stateText(dto),
                                translation = mutable.value.translation?.retainExact(dto),
                            )
                        }
                    }
                    // Runs every cycle; it returns at once when no meeting is selected.
                    readTranslation(epoch)
                    if (valid() && generation == epoch) {
                        updatePrepareFlags()
                        // A blocked share shows the retry message even after a successful read.
                        if (mutable.value.preparationShareBlocked) {
                            mutable.value = mutable.value.copy(
                                messageRes = R.string.pro_flow_retry,
                            )
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other failure shows the retry message, but only while this loop is still
                    // current.
                    if (valid() && generation == epoch) {
                        mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
                    }
                }
                val state = mutable.value
                val current = state.meeting
                // True while translation is wanted, the meeting is recording, reconnecting or
                // processing, and some final segment has no translated text.
                val needsTranslation = (state.translationSelected || state.translation?.target != null) &&
                    current?.state in setOf("recording", "reconnecting", "processing") &&
                    current?.segments.orEmpty().any { it.final && state.translation?.textFor(it) == null }
                // Poll faster while final segments of a live meeting still lack a translation.
                delay(if (needsTranslation && !state.translationReadFailed) 1000 else 2000)
            }
            // Once the owner is no longer valid or the controller is closed, guest share links are
            // cleared so they are not shown for another account.
            if (!valid()) clearPrivateResults()
        }
    }

    /**
     * Returns the meeting to use for uploading: an existing live meeting when no request is
     * tracked, otherwise the outcome of a resumed or new prepare request. Only "stream" mode is
     * accepted, and any failure is thrown to the caller with the intent kept for recovery once it
     * was submitted.
     */
    suspend fun prepare(mode: String = "stream"): ProMeeting {
        // Fails when the owner is invalid or the journal could not be read.
        check(valid() && !journalReadFailed) { "账号或准备记录不可用" }
        // Only one prepare may run at a time.
        check(!mutable.value.busy) { "会议准备中，请稍候" }
        // Invalidates restores and guest share creations begun under the previous selection.
        selectionRevision += 1
        // State changes are applied only while no stop or start has happened since this point.
        val declaredGeneration = generation
        val selection = mutable.value
        // Languages are sent only when translation is selected; otherwise the request carries
        // none.
        val targetLang = if (selection.translationSelected) selection.translationTarget else null
        val sourceLang = if (selection.translationSelected) selection.translationSource else null
        // Snapshot of the tracked intent; a non-null value is resumed with its original request
        // id.
        val recovery = prepareRecovery
        // resumed: the recovered intent already has a known outcome to check; fresh: no intent
        // existed, so a 409 conflict may adopt the owner's active meeting instead of asking the
        // ledger.
        var resumed = recovery != null && (recovery.meetingId != null || recovery.unavailable)
        var fresh = recovery == null
        if (recovery == null) {
            // With no tracked request, a meeting already prepared, recording or reconnecting is
            // returned without a new request, provided its upload mode matches; a recording
            // "stream" meeting asked for with mode "stream" comes straight back.
            val live = mutable.value.meeting?.takeIf { it.state in setOf("prepared", "recording", "reconnecting") }
            if (live != null) {
                refreshAuth()
                check(valid() && live.uploadMode == mode)
                return live
            }
        }
        // A resumed intent keeps its request id and languages, so the server can match the earlier
        // submission; a new one gets a random UUID.
        var intent = recovery ?: PrepareRecoveryIntent(
            UUID.randomUUID().toString(),
            mode,
            targetLang,
            translationSource = sourceLang
        )
        // Both the requested mode and the resumed intent must be "stream".
        check(mode == intent.mode && intent.mode == "stream")
        // Tracked and followed before any suspension, so the recovery loop and the flags see this
        // request at once.
        prepareRecovery = intent
        followPrepare = intent
        // Counts overlapping prepare calls on the same intent; the finally block decrements it and
        // drops an unsent intent once it reaches zero.
        intent.activeAttempts++
        mutable.value = mutable.value.copy(busy = true)
        // While busy, the recovery loop, poll restores and language changes stand aside.
        updatePrepareFlags()
        try {
            try {
                // Repeats only when a resumed meeting turns out to have ended, so that a fresh
                // request is sent on the next pass.
                while (true) {
                    refreshAuth()
                    // A recovered request that already ended gets a new request id.
                    if (resumed && (intent.unavailable ||
                            intent.confirmed?.state in setOf("processing", "completed", "cancelled", "failed"))) {
                        // A resumed request that is unavailable or whose confirmed meeting is
                        // processing, completed, cancelled or failed cannot be reused; its journal
                        // entry must clear before it is replaced by a new intent with a new id and
                        // the current language choice.
                        check(prepareRecovery === intent)
                        check(journal.clear(intent.requestId)) { "准备记录无法保存" }
                        // The new intent is followed only if the old one was.
                        val followed = followPrepare === intent
                        intent.activeAttempts--
                        intent = PrepareRecoveryIntent(
                            UUID.randomUUID().toString(),
                            mode,
                            targetLang,
                            translationSource = sourceLang
                        )
                        intent.activeAttempts++
                        prepareRecovery = intent
                        if (followed) {
                            followPrepare = intent
                        }
                        updatePrepareFlags()
                        // Marks the request as new so the swap above happens at most once and a
                        // 409 conflict reads the owner's meeting.
                        fresh = true
                        resumed = false
                    }
                    check(valid()) { "账号或设备已变化" }
                    // With a known meeting id the detail endpoint is read; without one, a new
                    // prepare request is sent.
                    val meetingId = intent.meetingId
                    val meeting = if (meetingId != null) {
                        try {
                            ProMeetingWire.decode(
                                client.json("$path/$meetingId", ProMeetingWire.recordingOutcomeQuery),
                                target.deviceId,
                                meetingId
                            )
                        } catch (e: ProLiveHttpError) {
                            // Only a 404 falls back to the ledger; a ledger result of unavailable
                            // clears the displayed meeting, and a missing meeting then ends this
                            // call with an error.
                            if (e.status != 404) throw e
                            val resolution = resolvePrepare(intent)
                            if (resolution.unavailable) {
                                acceptUnavailable(intent, declaredGeneration)
                            }
                            requireNotNull(resolution.meeting) { "准备结果尚未确认或已不可用" }
                        }
                    } else {
                        // Capabilities must load only when translation is requested, since
                        // translation then requires capabilities.translation to be true.
                        try {
                            readCapabilities()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            if (intent.translationTarget != null) throw e
                        }
                        if (intent.translationTarget != null) {
                            val capabilities = mutable.value.capabilities
                            check(capabilities != null && capabilities.translation)
                        }
                        // Saved before the request is sent, so if the process ends after sending,
                        // the next controller resumes the same request id; a failed save stops
                        // prepare before any request goes out, and submitted prevents a second
                        // save on later passes.
                        if (!intent.submitted) {
                            check(
                                journal.save(
                                    ProPrepareJournal.Entry(
                                        intent.requestId,
                                        intent.mode,
                                        intent.translationTarget,
                                        null,
                                        intent.translationSource
                                    )
                                )
                            ) { "准备记录无法保存" }
                            intent.submitted = true
                        }
                        // The translation fields are left out when no language was chosen.
                        val body = JsonObject().apply {
                            addProperty("client_request_id", intent.requestId)
                            addProperty("upload_mode", intent.mode)
                            intent.translationTarget?.let { addProperty("translation_target", it) }
                            intent.translationSource?.let { addProperty("translation_source", it) }
                        }
                        // Sent to $path/prepare with the body above.
                        ProMeetingWire.decode(
                            client.json("$path/prepare", ProMeetingWire.recordingOutcomeQuery, body),
                            target.deviceId
                        )
                    }
                    // The recovery loop may have marked the intent unavailable while this request
                    // was in flight.
                    check(valid() && !intent.unavailable)
                    // Records the meeting id on the intent, clears its journal entry and shows the
                    // meeting if the intent is followed.
                    acceptPrepared(intent, meeting, declaredGeneration)
                    // A resumed meeting that already ended loops again; acceptPrepared stored it
                    // as confirmed, so the check at the loop head replaces the intent and the next
                    // pass sends a fresh request.
                    if (resumed && meetingId != null &&
                        meeting.state in setOf("processing", "completed", "cancelled", "failed")) {
                        continue
                    }
                    return meeting
                }
            } catch (e: ProLiveHttpError) {
                // The device already has an active meeting: adopt it or resolve the request.
                if (e.status != 409 || e.code != "DEVICE_MEETING_ACTIVE_CONFLICT") throw e
                // current: a new request with no stop or start in between may adopt the owner's
                // active meeting directly; otherwise the ledger decides which meeting the request
                // produced.
                val current = fresh && generation == declaredGeneration
                var meeting = if (current) readOwnerMeeting() else null
                // The generation is rechecked after the owner read, because that call suspends.
                if (!current || generation != declaredGeneration) {
                    val resolution = resolvePrepare(intent)
                    if (resolution.unavailable) {
                        acceptUnavailable(intent, declaredGeneration)
                    }
                    meeting = resolution.meeting
                }
                check(valid())
                // Fails when neither the owner read nor the ledger returned a meeting.
                acceptPrepared(intent, requireNotNull(meeting), declaredGeneration)
                return meeting
            }
        } finally {
            // An intent that was never journaled and got no meeting id is dropped once no call
            // uses it, so the next prepare starts clean; submitted intents stay for the recovery
            // loop.
            intent.activeAttempts--
            if (prepareRecovery === intent && intent.activeAttempts == 0 && !intent.submitted && intent.meetingId == null) {
                prepareRecovery = null
                if (followPrepare === intent) {
                    followPrepare = null
                }
            }
            // busy is cleared only in the same generation; stop() already cleared it otherwise.
            if (generation == declaredGeneration) {
                mutable.value = mutable.value.copy(busy = false)
                updatePrepareFlags()
            }
        }
    }

    /**
     * Resolve one exact cloud-owned prepare lifecycle through the prepare-request ledger.
     */
    private suspend fun resolvePrepare(intent: PrepareRecoveryIntent): ProPrepareRequestResolution {
        // The ledger is keyed by the intent's request id and decoded against the device id and the
        // intent's mode.
        val response = client.json(
            "/v3/devices/${target.deviceId}/meeting-prepare-requests/${intent.requestId}",
            query = ProMeetingWire.recordingOutcomeQuery,
        )
        return ProPrepareRequestWire.decode(response, target.deviceId, intent.mode)
    }

    /**
     * Resolve one saved generated-id intent. Generated ids only resolve through the
     * ledger; exact meeting ids may try direct detail first and keep the unchanged
     * ledger fallback for detail `404`.
     */
    private suspend fun recoverPrepare(epoch: Long) {
        // Nothing to do without a tracked intent, while a prepare call owns it, or once it is
        // known to be unavailable.
        val intent = prepareRecovery ?: return
        if (mutable.value.busy || intent.unavailable) return
        // An intent whose meeting is already displayed needs no lookup unless a 404 flagged it for
        // the ledger.
        if (!intent.requiresLedgerLookup &&
            intent.meetingId != null &&
            mutable.value.meeting?.id == intent.meetingId
        ) {
            return
        }
        try {
            val meetingId = intent.meetingId
            // Requests without a meeting id, or flagged after a 404, are resolved only through the
            // ledger.
            val resolution = if (meetingId == null || intent.requiresLedgerLookup) {
                resolvePrepare(intent)
            } else {
                try {
                    val detail = client.json(
                        "$path/$meetingId",
                        query = ProMeetingWire.recordingOutcomeQuery,
                    )
                    ProPrepareRequestResolution(
                        true,
                        ProMeetingWire.decode(
                            detail,
                            target.deviceId,
                            meetingId,
                        ),
                    )
                } catch (error: ProLiveHttpError) {
                    // Only a not-found detail falls back to the ledger.
                    if (error.status != 404) throw error
                    resolvePrepare(intent)
                }
            }
            // The outcome is dropped if the epoch, tracked intent or owner validity changed, or a
            // prepare started, during the read.
            if (!valid() || generation != epoch || prepareRecovery !== intent || mutable.value.busy) return
            if (resolution.unavailable) acceptUnavailable(intent, epoch)
            else resolution.meeting?.let { acceptPrepared(intent, it, epoch) }
        } catch (error: CancellationException) {
            // Cancellation is passed on instead of becoming a retry message.
            throw error
        } catch (_: Exception) {
            // Ledger unavailability does not change the durable request's outcome.
            if (!valid() || generation != epoch || prepareRecovery !== intent || followPrepare !== intent) return
            // Only a followed intent shows the retry message; the intent itself stays unchanged.
            mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
        }
    }

    /**
     * Makes a meeting the confirmed outcome of the intent and, when the intent is followed, the
     * displayed meeting.
     */
    private fun acceptPrepared(
        intent: PrepareRecoveryIntent,
        meeting: ProMeeting,
        epoch: Long,
    ) {
        // Outcomes for an intent that is no longer tracked, or already unavailable, are ignored.
        if (prepareRecovery !== intent || intent.unavailable) return
        // The meeting must match the requested mode, and once an intent knows its meeting id a
        // different id is rejected.
        check(meeting.uploadMode == intent.mode) { "Check failed." }
        intent.meetingId?.let { check(it == meeting.id) { "Check failed." } }
        intent.meetingId = meeting.id
        intent.confirmed = meeting
        intent.requiresLedgerLookup = false
        // A failing clear is ignored; the intent already holds the meeting id, so the flags no
        // longer count it as pending.
        runCatching { journal.clear(intent.requestId) }
        // The intent is updated even after a generation change, but the displayed state is not.
        if (generation != epoch) return
        if (followPrepare === intent) {
            // Drops the restore id so the poll does not switch to another meeting.
            restoreId = null
            // Guest share state belongs to the previous meeting only when the id changes.
            if (mutable.value.meeting?.id != meeting.id) guestMutable.value = ProGuestShareState()
            // Translation is kept only when the same meeting was already displayed.
            mutable.value = mutable.value.copy(
                meeting = meeting,
                messageRes = stateText(meeting),
                translation = mutable.value.translation
                    ?.takeIf { mutable.value.meeting?.id == meeting.id }
                    ?.retainExact(meeting),
            )
        }
        updatePrepareFlags()
    }

    /**
     * Records that the prepare request produced no usable meeting and clears its journal entry.
     */
    private fun acceptUnavailable(
        intent: PrepareRecoveryIntent,
        epoch: Long,
    ) {
        if (prepareRecovery !== intent) return
        intent.unavailable = true
        intent.confirmed = null
        runCatching { journal.clear(intent.requestId) }
        if (generation != epoch) return
        // When the intent is neither followed nor the displayed meeting, only the flags change.
        if (followPrepare !== intent && (
                intent.meetingId == null ||
                    mutable.value.meeting?.id != intent.meetingId
                )
        ) {
            updatePrepareFlags()
            return
        }
        // Otherwise the displayed meeting, translation and guest shares are cleared with the
        // failed message, and the selection revision moves on so in-flight restores are discarded.
        selectionRevision += 1
        restoreId = null
        guestMutable.value = ProGuestShareState()
        mutable.value = mutable.value.copy(
            meeting = null,
            messageRes = R.string.pro_flow_failed,
            translation = null,
        )
        updatePrepareFlags()
    }

    /**
     * Local terminal detection can appear without one successful cloud re-exchange, but
     * a failed or unfinished read never marks a save processed.
     */
    private fun settleTerminal(meeting: ProMeeting) {
        // Only a meeting produced by the tracked intent counts; storing it as confirmed lets
        // prepare() see an ended meeting and start a fresh request.
        val intent = prepareRecovery?.takeIf { it.meetingId == meeting.id } ?: return
        intent.confirmed = meeting
        runCatching { journal.clear(intent.requestId) }
    }

    /**
     * Derives the two preparation flags from the journal result, the tracked intent and the
     * displayed meeting.
     */
    private fun updatePrepareFlags() {
        val generated = prepareRecovery
        // Pending while the journal is unreadable, or while the tracked request has neither a
        // meeting id nor an unavailable outcome.
        val requestResolutionBlocked = journalReadFailed ||
            generated != null &&
            generated.meetingId == null &&
            !generated.unavailable
        // Sharing is blocked when the journal is unreadable and no restore id was given, or when
        // the followed intent is unavailable, has no meeting id, or is not the displayed meeting;
        // a followed intent for "m1" while "m2" is displayed blocks it.
        val uploadUnavailable = journalReadFailed && restoreId == null ||
            generated != null &&
            followPrepare === generated &&
            (generated.unavailable || generated.meetingId == null || mutable.value.meeting?.id != generated.meetingId)
        mutable.value = mutable.value.copy(
            preparationPending = requestResolutionBlocked,
            preparationShareBlocked = uploadUnavailable,
        )
    }

    private suspend fun readOwnerMeeting(
        includeRecordingFailure: Boolean = false
    ): ProMeeting? {
        // Lists all meetings of the device; a response without a "meetings" array throws.
        val root = client.json(path, ProMeetingWire.recordingOutcomeQuery)
        val meetings = (root.getAsJsonArray("meetings") ?: error("\u7f3a\u5c11\u4f1a\u8bae\u5217\u8868"))
            .map { ProMeetingWire.decode(it.asJsonObject, target.deviceId) }
        // An active meeting wins whenever ProMeetingWire.active finds one.
        val active = ProMeetingWire.active(meetings)
        if (active != null) return active
        // Without an active meeting, a single meeting whose recording failed may still be reported
        val recorded = meetings.singleOrNull()
        if (recorded?.recordingOutcome !in setOf("no_audio", "archive_unavailable")) {
            return null
        }
        return recorded.takeIf { includeRecordingFailure }
    }

    /**
     * Fetches capabilities at most once per start cycle.
     */
    private suspend fun readCapabilities() {
        if (capabilitiesRead) return
        val capabilities = try {
            ProGuestShareWire.capabilities(
                client.json("/v3/devices/${target.deviceId}/meeting-capabilities")
            )
        } catch (error: ProLiveHttpError) {
            // A 404 stores null capabilities and still counts as read, so the endpoint is not
            // asked again until stop().
            if (error.status == 404) null else throw error
        }
        // Nothing is stored once the owner became invalid during the read.
        check(valid())
        capabilitiesRead = true
        mutable.value = mutable.value.copy(
            capabilities = capabilities
        )
    }

    /**
     * Turns translation on or off before a meeting is prepared, choosing a supported language
     * pair.
     */
    fun selectTranslation(enabled: Boolean) {
        // Ignored while invalid, during a prepare, with an unreadable journal, while a submitted
        // request is still unresolved, or while a meeting is live.
        if (!valid() || mutable.value.busy || journalReadFailed) {
            return
        }
        if (prepareRecovery?.let { it.meetingId == null && !it.unavailable } == true) {
            return
        }
        if (mutable.value.meeting?.state in setOf(
                "prepared",
                "recording",
                "reconnecting"
            )
        ) {
            return
        }
        val snapshot = mutable.value
        // Keeps the current source if capabilities list it, else the first entry of
        // ProTranslationLanguages.sources that does; with pairs {"s1": ["t1", "t2"]} and target
        // "t9", the result is source "s1" and target "t1".
        val pairs = snapshot.capabilities?.translationLanguagePairs ?: emptyMap()
        val source = snapshot.translationSource
            ?.takeIf { pairs.containsKey(it) }
            ?: ProTranslationLanguages.sources.firstOrNull { it in pairs }
        val targets = source?.let { pairs[it].orEmpty() }.orEmpty()
        // Translation stays off unless capabilities report translation support; the target falls
        // back to "en" when no targets are known.
        mutable.value = snapshot.copy(
            translationSelected = enabled && snapshot.capabilities?.translation == true,
            translationSource = source,
            translationTarget = snapshot.translationTarget?.takeIf(targets::contains)
                ?: targets.firstOrNull()
                ?: "en"
        )
    }

    /**
     * Accepts a language pair only while translation is selected, nothing is pending or live, and
     * capabilities list the target for the source; any other pair is silently ignored.
     */
    fun selectTranslationLanguage(
        source: String,
        target: String
    ) {
        val snapshot = mutable.value
        if (!valid() || snapshot.busy || snapshot.preparationPending || !snapshot.translationSelected ||
            snapshot.meeting?.state in setOf(
                "prepared",
                "recording",
                "reconnecting"
            )
        ) return
        if (snapshot.capabilities?.translationLanguagePairs?.get(source).orEmpty().contains(target)) {
            mutable.value = snapshot.copy(
                translationSource = source,
                translationTarget = target
            )
        }
    }

    /**
     * The parameter is the caller's epoch; this.generation is the live field it is compared with.
     */
    private suspend fun readTranslation(generation: Long) {
        val meeting = mutable.value.meeting ?: return
        val capabilities = mutable.value.capabilities
        // Without translation support any stored translation is dropped.
        if (capabilities?.translation != true) {
            mutable.value = mutable.value.copy(
                translation = null,
                translationReadFailed = false
            )
            return
        }
        try {
            val root = client.json("$path/${meeting.id}/translations")
            val current = mutable.value.meeting
            // The result is discarded if the epoch, owner or displayed meeting changed during the
            // read.
            if (!valid() || this.generation != generation || current == null || current.id != meeting.id) return
            val snapshot = ProTranslationWire.decode(root, current)
            // An older revision never replaces a newer one: with revision 5 stored, a read of
            // revision 4 is ignored, while an equal revision is applied.
            if (mutable.value.translation?.let { snapshot.revision < it.revision } != true) {
                mutable.value = mutable.value.copy(
                    translation = snapshot,
                    translationReadFailed = false
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val current = mutable.value.meeting
            if (valid() && this.generation == generation && current != null && current.id == meeting.id) {
                val httpError = error as? ProLiveHttpError
                // These statuses drop the stored translation instead of keeping it
                val cleared = httpError?.status in setOf(401, 403, 404, 410)
                mutable.value = mutable.value.copy(
                    translation = if (cleared) null else mutable.value.translation?.retainExact(current),
                    translationReadFailed = true
                )
            }
        }
    }

    /**
     * Runs as a guest operation; the meeting counts as absent while sharing is blocked.
     */
    override fun loadGuestShares() = guestOperation {
        readCapabilities()
        val meeting = mutable.value.meeting
            ?.takeUnless { mutable.value.preparationShareBlocked }
        val capabilities = mutable.value.capabilities
        var shown: ProGuestShare? = null
        // Grants are fetched only when capabilities allow guest shares and the meeting is not
        // cancelled.
        if (capabilities?.guestShares == true &&
            meeting != null &&
            meeting.state != "cancelled"
        ) {
            val grants = ProGuestShareWire.grants(
                client.json("$path/${meeting.id}/guest-shares"),
                meeting,
                ApiClient.BASE_URL
            )
            guestAttempt.observe(grants)
            // Exactly one active grant is shown; none or several active grants show none.
            shown = grants.singleOrNull { it.active }
        }
        check(valid())
        // Fails if the displayed meeting changed during the fetch, which marks the guest state as
        // failed.
        check(meeting == null || mutable.value.meeting?.id == meeting.id)
        guestMutable.value = ProGuestShareState(
            meetingId = meeting?.id,
            capabilities = capabilities,
            grant = shown
        )
    }

    /**
     * The meeting and selection revision are captured before launch, so a change in between fails
     * the operation.
     */
    override fun createGuestShare(allowAudio: Boolean) {
        val expected = mutable.value.meeting
            ?.takeIf { !mutable.value.preparationShareBlocked }
        val selection = selectionRevision
        guestOperation {
            readCapabilities()
            check(mutable.value.capabilities?.guestShares == true)
            check(selectionRevision == selection)
            val current = if (expected != null) {
                check(mutable.value.meeting?.id == expected.id &&
                    !mutable.value.preparationShareBlocked)
                expected
            } else {
                // Without a usable meeting, a new one is prepared first.
                prepare()
            }
            check(current.state != "cancelled")
            val payload = JsonObject().apply {
                // The request id comes from guestAttempt for this meeting and audio choice.
                addProperty("client_request_id",
                    guestAttempt.requestId(current.id, allowAudio))
                addProperty("allow_audio", allowAudio)
            }
            val value = client.json(
                "$path/${current.id}/guest-shares", body = payload)
            val grant = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            if (valid() && mutable.value.meeting?.id == current.id) {
                guestAttempt.confirmed(grant)
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = grant,
                )
            } else {
                // Thrown to mark the guest state failed when the meeting changed during the
                // request.
                throw IllegalStateException("Check failed.")
            }
        }
    }

    /**
     * Changes audio access of the active grant only; without one, the call does nothing.
     */
    override fun setGuestAudio(allowed: Boolean) {
        val grant = guestMutable.value.grant?.takeIf { it.active } ?: return
        guestOperation {
            val current = requireNotNull(mutable.value.meeting)
            check(current.id == grant.meetingId)
            val payload = JsonObject().apply { addProperty("allow_audio", allowed) }
            val value = client.json(
                "$path/${current.id}/guest-shares/${grant.id}",
                method = "PATCH", body = payload)
            val updated = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            if (valid() && mutable.value.meeting?.id == current.id) {
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = updated,
                )
            } else {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    override fun revokeGuestShare() {
        // Revokes the active grant; the returned grant must be inactive, otherwise the operation
        // counts as failed.
        val grant = guestMutable.value.grant?.takeIf { it.active } ?: return
        guestOperation {
            val current = requireNotNull(mutable.value.meeting)
            check(current.id == grant.meetingId)
            val value = client.json(
                "$path/${current.id}/guest-shares/${grant.id}", method = "DELETE")
            val revoked = ProGuestShareWire.grant(value, current.id, current.meetingId, ApiClient.BASE_URL)
            if (!revoked.active && valid() && mutable.value.meeting?.id == current.id) {
                // Resets guestAttempt so the next creation starts a new attempt.
                guestAttempt.clear()
                guestMutable.value = ProGuestShareState(
                    meetingId = current.id,
                    capabilities = mutable.value.capabilities,
                    grant = revoked,
                )
            } else {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    /**
     * Runs one guest share operation at a time; calls while one is active, or while invalid, are
     * dropped without notice. Failure clears the grant and sets failed; busy is cleared only in
     * the same generation.
     */
    private fun guestOperation(block: suspend () -> Unit) {
        if (guestAction?.isActive == true || !valid()) return
        val iteration = generation
        guestMutable.value = guestMutable.value.copy(busy = true, failed = false)
        guestAction = scope.launch {
            try {
                refreshAuth()
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                if (valid() && generation == iteration) {
                    guestMutable.value = guestMutable.value.copy(grant = null, failed = true)
                }
            } finally {
                if (generation == iteration) {
                    guestMutable.value = guestMutable.value.copy(busy = false)
                }
            }
        }
    }

    /**
     * A URL is returned only for an active, unexpired grant of the displayed meeting while no
     * guest operation is running or failed and sharing is not blocked.
     */
    override fun guestUrl(): String? {
        val held = guestMutable.value
        val current = held.grant
        return current?.takeIf {
            valid() &&
                mutable.value.meeting?.id == current.meetingId &&
                !held.busy &&
                !held.failed &&
                !mutable.value.preparationShareBlocked &&
                it.active &&
                it.expiresAt.isAfter(Instant.now())
        }?.url
    }

    private fun clearPrivateResults() {
        guestMutable.value = ProGuestShareState()
    }

    /**
     * Refuses while a guest operation is running, and requires a freshly prepared meeting; a
     * meeting already recording fails the final check.
     */
    suspend fun prepareForGuestShare(): ProMeeting {
        check(guestAction?.isActive != true) { "分享操作尚未完成" }
        val meeting = prepare()
        check(valid() && !mutable.value.preparationShareBlocked && mutable.value.meeting?.id == meeting.id)
        check(meeting.state == "prepared") { "当前已有会议进行中，请分享当前会议" }
        return meeting
    }

    /**
     * Starts a prepare in the background; a failure shows the retry message, and a call while an
     * action runs is ignored.
     */
    fun prepareForShare() {
        if (action?.isActive == true) return
        action = scope.launch {
            try {
                prepare()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
            }
        }
    }

    /**
     * Creates a public link for the displayed meeting, or a newly prepared one, and passes the
     * validated URL to onReady only if the same meeting is still displayed; progress and failure
     * use the guest state's busy and failed flags.
     */
    override fun share(onReady: (String) -> Unit) {
        if (action?.isActive == true) return
        val epoch = generation
        guestMutable.value = guestMutable.value.copy(
            busy = true,
            failed = false,
        )
        action = scope.launch {
            try {
                val meeting = mutable.value.meeting
                    ?.takeUnless { mutable.value.preparationShareBlocked }
                    ?: prepare()
                // A cancelled meeting cannot be shared.
                check(meeting.state != "cancelled")
                val created = client.json(
                    "/v3/shares",
                    body = JsonObject().apply {
                        addProperty("source_type", "meeting")
                        // The share names the meeting by its meetingId field, not by the id used
                        // in the device paths.
                        addProperty("source_id", meeting.meetingId)
                        addProperty("link_version", 2)
                    },
                )
                // Wrapped in the same response type as other share links so
                // ShareLinkRepository.validatedUrl checks it; an invalid URL throws and counts as
                // failure.
                val share = ShareCreateResponse(
                    true,
                    ShareLinkVo(
                        ProLiveWire.string(created, "public_id"),
                        ProLiveWire.string(created, "url"),
                        ProLiveWire.string(created, "source_type"),
                        ProLiveWire.string(created, "created_at"),
                        // "reused" is only taken when it is a JSON boolean.
                        created.get("reused")
                            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                            ?.asBoolean,
                    ),
                )
                val url = requireNotNull(ShareLinkRepository.validatedUrl(share, "meeting"))
                if (valid() && generation == epoch && mutable.value.meeting?.id == meeting.id) {
                    onReady(url)
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
                if (valid() && generation == epoch) {
                    guestMutable.value = guestMutable.value.copy(failed = true)
                }
            } finally {
                if (generation == epoch) {
                    guestMutable.value = guestMutable.value.copy(busy = false)
                }
            }
        }
    }

    /**
     * Deletes the displayed meeting only while it is prepared and no prepare runs; on success the
     * selection, restore id, linked intent and guest shares are cleared.
     */
    fun cancelPrepared() {
        if (action?.isActive == true) return
        // Results are only applied while the controller is still in the same generation.
        val epoch = generation
        action = scope.launch {
            val meeting = mutable.value.meeting ?: return@launch
            if (meeting.state != "prepared" || mutable.value.busy) return@launch
            mutable.value = mutable.value.copy(busy = true)
            try {
                client.json("$path/${meeting.id}", method = "DELETE")
                if (valid() && generation == epoch && mutable.value.meeting?.id == meeting.id) {
                    selectionRevision += 1L
                    mutable.value = mutable.value.copy(meeting = null, messageRes = R.string.pro_flow_cancel_notice)
                    restoreId = null
                    // The tracked intent is dropped only when it produced the cancelled meeting.
                    if (prepareRecovery?.meetingId == meeting.id) {
                        prepareRecovery = null
                        followPrepare = null
                    }
                    updatePrepareFlags()
                    guestMutable.value = ProGuestShareState()
                    guestAttempt.clear()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == epoch) {
                    mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
                }
            } finally {
                if (generation == epoch) mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    private suspend fun refreshAuth() {
        ownerAccess.refresh()
    }

    private fun stateText(meeting: ProMeeting): Int = when (meeting.state) {
        "prepared" -> R.string.pro_flow_prepared
        "recording" -> R.string.pro_flow_recording
        "reconnecting" -> R.string.pro_flow_reconnecting
        "completed" -> R.string.pro_flow_completed
        "cancelled" -> R.string.pro_flow_cancelled
        "processing" -> R.string.pro_flow_processing
        else -> R.string.pro_flow_failed
    }

    /**
     * Moves to a new generation, cancels every job and resets capability reads and guest state,
     * leaving the displayed meeting in place.
     */
    fun stop() {
        generation += 1L
        poll?.cancel()
        poll = null
        recoveryPoll?.cancel()
        recoveryPoll = null
        action?.cancel()
        action = null
        guestAction?.cancel()
        guestAction = null
        capabilitiesRead = false
        // Cancelled jobs skip their own busy reset once the generation has changed, so it is reset
        // here.
        mutable.value = mutable.value.copy(busy = false)
        clearPrivateResults()
    }

    /**
     * After stop(), closed makes valid() false for good, and the scope and client are shut down,
     * so the controller cannot be started again.
     */
    fun close() {
        stop()
        closed = true
        scope.cancel()
        client.close()
    }

    /**
     * One prepare request: the fixed request id, mode and languages, plus its mutable outcome.
     */
    private class PrepareRecoveryIntent(
        val requestId: String,
        val mode: String,
        val translationTarget: String?,
        var meetingId: String? = null,
        val translationSource: String? = null
    ) {
        /**
         * True once the request is in the journal (or came from it); such an intent is kept after
         * a failed prepare for recovery.
         */
        var submitted = false
        /**
         * Last meeting seen for this request; prepare() replaces the intent when it has ended.
         */
        var confirmed: ProMeeting? = null
        /**
         * Number of prepare calls currently working on this intent.
         */
        var activeAttempts = 0
        /**
         * Set after a 404 on the intent's meeting, so recovery asks the ledger instead of the
         * meeting detail.
         */
        var requiresLedgerLookup = false
        /**
         * The ledger reported no usable outcome; the intent then ignores further meetings.
         */
        var unavailable = false
    }
}
