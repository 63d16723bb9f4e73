package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProMeetingController(
    private val target: CellularUploadTarget,
    private val client: ProLiveClient,
    private val journal: ProPrepareJournal,
    private val path: String
) : ProGuestShareActions {
    private val _state = MutableStateFlow(ProMeetingState())
    val state: StateFlow<ProMeetingState> = _state.asStateFlow()
    private var generation = 0L
    private var selectionRevision = 0L
    private var prepareRecovery: PrepareRecoveryIntent? = null
    private var followPrepare: PrepareRecoveryIntent? = null
    private var journalReadFailed = false

    // Prepares a stream meeting. A live meeting is reused when no prepare is pending;
    // otherwise a journaled prepare request is sent or recovered and its outcome settled.
    suspend fun prepare(mode: String): ProMeeting {
        check(valid() && !journalReadFailed) { "账号或准备记录不可用" }
        check(!_state.value.busy) { "会议准备中，请稍候" }
        // Each call bumps the revision, even one that ends up reusing a live meeting.
        selectionRevision += 1
        // Captured so later steps can tell whether the generation moved on during a suspension; if
        // it did, they must not write busy or adopt an owner meeting.
        val declaredGeneration = generation
        val selection = _state.value
        val targetLang = if (selection.translationSelected) selection.translationTarget else null
        val sourceLang = if (selection.translationSelected) selection.translationSource else null
        val recovery = prepareRecovery
        // A resumed recovery already reached the server (it has a meeting id or was marked
        // unavailable), so its outcome must be checked before sending a new prepare.
        var resumed = recovery != null && (recovery.meetingId != null || recovery.unavailable)
        var fresh = recovery == null
        if (recovery == null) {
            // Only these states count as reusable; a meeting in any other state falls through to a
            // new prepare.
            val live = _state.value.meeting?.takeIf { it.state in setOf("prepared", "recording", "reconnecting") }
            if (live != null) {
                refreshAuth()
                // A live meeting is returned only when its upload mode matches the requested one;
                // otherwise the call fails rather than preparing a second meeting.
                check(valid() && live.uploadMode == mode)
                return live
            }
        }
        var intent = recovery ?: PrepareRecoveryIntent(
            UUID.randomUUID().toString(),
            mode,
            targetLang,
            translationSource = sourceLang
        )
        // Only stream prepares are handled; a recovered intent with a different mode fails here.
        check(mode == intent.mode && intent.mode == "stream")
        prepareRecovery = intent
        // followPrepare is moved to a replacement intent only when it still points at this one, so
        // a caller tracking this prepare keeps tracking it across request-id renewals.
        followPrepare = intent
        // activeAttempts counts overlapping calls on one intent; the finally block drops the
        // intent only once this count returns to zero.
        intent.activeAttempts++
        _state.value = _state.value.copy(busy = true)
        updatePrepareFlags()
        try {
            try {
                while (true) {
                    refreshAuth()
                    // A recovered request that already ended gets a new request id.
                    if (resumed && (intent.unavailable ||
                            intent.confirmed?.state in setOf("processing", "completed", "cancelled", "failed"))) {
                        check(prepareRecovery === intent)
                        // The old journal entry is cleared before a new request id is created, so
                        // at most one pending request is on record.
                        check(journal.clear(intent.requestId)) { "准备记录无法保存" }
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
                        fresh = true
                        resumed = false
                    }
                    check(valid()) { "账号或设备已变化" }
                    val meetingId = intent.meetingId
                    val meeting = if (meetingId != null) {
                        try {
                            ProMeetingWire.decode(
                                client.json("$path/$meetingId", ProMeetingWire.recordingOutcomeQuery),
                                target.deviceId,
                                meetingId
                            )
                        } catch (e: ProLiveHttpError) {
                            // A 404 on a known meeting id means the meeting cannot be read
                            // directly, so the outcome is settled through resolvePrepare instead.
                            if (e.status != 404) throw e
                            val resolution = resolvePrepare(intent)
                            if (resolution.unavailable) {
                                acceptUnavailable(intent, declaredGeneration)
                            }
                            requireNotNull(resolution.meeting) { "准备结果尚未确认或已不可用" }
                        }
                    } else {
                        try {
                            readCapabilities()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Capability lookup failures are tolerated unless translation was
                            // requested, since only translation depends on them.
                            if (intent.translationTarget != null) throw e
                        }
                        if (intent.translationTarget != null) {
                            val capabilities = _state.value.capabilities
                            check(capabilities != null && capabilities.translation)
                        }
                        // The request is journaled before it is sent, so a crash after sending can
                        // still be recovered by request id; submitted keeps a retry from
                        // journaling it twice.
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
                        val body = JsonObject().apply {
                            addProperty("client_request_id", intent.requestId)
                            addProperty("upload_mode", intent.mode)
                            intent.translationTarget?.let { addProperty("translation_target", it) }
                            intent.translationSource?.let { addProperty("translation_source", it) }
                        }
                        ProMeetingWire.decode(
                            client.json("$path/prepare", ProMeetingWire.recordingOutcomeQuery, body),
                            target.deviceId
                        )
                    }
                    check(valid() && !intent.unavailable)
                    acceptPrepared(intent, meeting, declaredGeneration)
                    // A resumed meeting that has already ended is not returned; the loop goes
                    // round and the check above replaces it with a new request.
                    if (resumed && meetingId != null &&
                        meeting.state in setOf("processing", "completed", "cancelled", "failed")) {
                        continue
                    }
                    return meeting
                }
            } catch (e: ProLiveHttpError) {
                // The device already has an active meeting: adopt it or resolve the request.
                if (e.status != 409 || e.code != "DEVICE_MEETING_ACTIVE_CONFLICT") throw e
                // The owner meeting is adopted directly only for a request first sent in this call
                // with no generation change; otherwise the conflict is resolved by request id.
                val current = fresh && generation == declaredGeneration
                var meeting = if (current) readOwnerMeeting() else null
                // Generation is checked again because readOwnerMeeting suspends and may have
                // overlapped a change.
                if (!current || generation != declaredGeneration) {
                    val resolution = resolvePrepare(intent)
                    if (resolution.unavailable) {
                        acceptUnavailable(intent, declaredGeneration)
                    }
                    meeting = resolution.meeting
                }
                check(valid())
                acceptPrepared(intent, requireNotNull(meeting), declaredGeneration)
                return meeting
            }
        } finally {
            intent.activeAttempts--
            if (prepareRecovery === intent && intent.activeAttempts == 0 && !intent.submitted && intent.meetingId == null) {
                prepareRecovery = null
                if (followPrepare === intent) {
                    followPrepare = null
                }
            }
            // busy is left alone when the generation changed, since a newer state now owns that
            // flag.
            if (generation == declaredGeneration) {
                _state.value = _state.value.copy(busy = false)
                updatePrepareFlags()
            }
        }
    }
}
