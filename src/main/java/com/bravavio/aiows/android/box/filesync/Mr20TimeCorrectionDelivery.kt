/*
 * Works through a device owner's stored MR20 time corrections and tries to get the server to
 * confirm each recording's corrected meeting time, saving every outcome back through storage.
 * flush reads the pending records and hands the eligible ones to processRecord. processRecord
 * rebuilds the time proposal from clock history, saves it with a backoff, reads the card, submits
 * the confirmation when the server time is still unknown, and then reads the card again to verify
 * it. Each result ends in finish (DONE), block (BLOCKED) or defer (a later nextAttemptAtMs). Every
 * step goes through storage.replace, and current is re-checked around each suspension so a retired
 * runtime never gets a write.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.network.bean.RecordingSessionTimeConfirmationRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/** Delivers pending MR20 time corrections, re-checking the runtime after every server response. */
internal class Mr20TimeCorrectionDelivery(
    private val storage: Mr20TimeCorrectionStorage,
    private val history: (String) -> List<DeviceClockContext>,
    private val transport: Mr20TimeCorrectionTransport,
    private val onVerified: suspend (Mr20TimeCorrectionRecord, CardVo, Mr20TimeCorrectionRuntime) -> Boolean,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val httpBudgetMs: Long = 15_000,
    private val flushBudgetMs: Long = 45_000
) {
    // The whole flush runs under withTimeout with a default of 45 s. If that runs out, a
    // TimeoutCancellationException is thrown instead of a count. The returned Int counts only
    // records for which processRecord returned true; records that are skipped, blocked or deferred
    // add nothing.
    suspend fun flush(runtime: Mr20TimeCorrectionRuntime): Int = withTimeout(flushBudgetMs) {
        var done = 0
        var attempted = 0
        val context = coroutineContext
        // The lambda handed to pending throws CancellationException if the coroutine is cancelled
        // and IllegalStateException if the runtime is no longer current, whenever storage calls it
        // while reading.
        val pending = storage.pending(runtime.owner) {
            context.ensureActive()
            check(runtime.isCurrent())
        }
        for (record in pending) {
            coroutineContext.ensureActive()
            // A retired runtime or an exhausted attempt budget ends the whole flush.
            if (!runtime.isCurrent()) break
            val now = nowMs()
            // At most 8 records get a real attempt per flush. Once the eighth is attempted, the
            // next loop pass stops, even if later records are due.
            if (attempted >= 8) break
            val lastCode = record.state.lastCode
            // A record with no stored proposal that was last deferred for missing evidence or
            // unreadable history ignores its nextAttemptAtMs. So the 6-hour defer below does not
            // hold it back from the next flush.
            val waitingForConstruction = record.state.proposal == null &&
                (lastCode == "evidence_unavailable" || lastCode == "clock_history_unreadable")
            if (record.state.nextAttemptAtMs > now && !waitingForConstruction) continue
            // Records whose original result is missing or malformed are never attempted, so they
            // do not use up the budget either.
            if (wellFormedOriginal(record) == null) continue
            // A record counts toward the budget of 8 whether or not processRecord succeeds.
            attempted++
            if (processRecord(record, runtime, now)) done++
        }
        done
    }

    /** The record's original result when it names a card and a session and has a 64-hex manifest hash. */
    private fun wellFormedOriginal(record: Mr20TimeCorrectionRecord): RecordingSessionResult? =
        record.originalResult?.takeIf {
            // Only lowercase hex passes, and the string must be exactly 64 characters long.
            it.cardId.isNotBlank() && it.sessionId.isNotBlank() && Regex("[0-9a-f]{64}").matches(it.manifestHash)
        }

    // Returns true only when finish stores the DONE state. Every other path returns false, usually
    // after block or defer has saved a lastCode. The order is fixed: first the local checks, then
    // saving the proposal, then reading the card, then confirming, then reading the card again.
    private suspend fun processRecord(
        record0: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime,
        now0: Long
    ): Boolean {
        var record = record0
        var now = now0
            val original = wellFormedOriginal(record) ?: return false
            // Both the environment the record came from and the environment it targets must match
            // the runtime's. A mismatch is final, so the record is blocked rather than deferred.
            if (record.origin.environment != runtime.environment ||
                record.requestTarget != runtime.environment
            ) {
                block(record, runtime, "environment_changed")
                return false
            }
            when (runtime.binding(record)) {
                Mr20TimeCorrectionRuntime.Binding.RETIRED -> {
                    block(record, runtime, "binding_changed")
                    return false
                }
                Mr20TimeCorrectionRuntime.Binding.WAITING -> {
                    // A WAITING binding is retried after 60 s. The binding requirement is turned
                    // off for this write because the binding is not CURRENT yet.
                    defer(record, runtime, "binding_unverified", 60_000, false)
                    return false
                }
                Mr20TimeCorrectionRuntime.Binding.CURRENT -> Unit
            }
            if (original.cardDeleted) {
                block(record, runtime, "card_deleted")
                return false
            }
            // runCatching turns any exception from the history source into null, and null defers
            // the record by 6 hours.
            val clockHistory = runCatching { history(record.owner) }.getOrNull()
            if (clockHistory == null) {
                defer(record, runtime, "clock_history_unreadable", 6 * 60 * 60_000)
                return false
            }
            val proposal = Mr20TimeEvidence.resolve(
                owner = record.owner,
                mac = record.mac,
                key = record.sessionKey,
                fileName = record.stoppedFile,
                stoppedAtMs = record.stoppedAtMs,
                origin = record.origin,
                contexts = clockHistory,
                nowMs = now
            )
            // A proposal that cannot be rebuilt is final only if one was saved before, because
            // that means the evidence has changed. On a first try it is deferred instead.
            if (proposal == null) {
                if (record.state.proposal != null) {
                    block(record, runtime, "evidence_changed")
                } else {
                    defer(record, runtime, "evidence_unavailable", 6 * 60 * 60_000)
                }
                return false
            }
            // A saved proposal must equal the freshly rebuilt one. This stops a different time
            // from being sent for a correction already under way.
            if (record.state.proposal != null && record.state.proposal != proposal) {
                block(record, runtime, "evidence_changed")
                return false
            }
            // A missing or blank cardId returns without writing anything. The record keeps its old
            // state and will come up again in the next flush.
            val cardId = record.cardId?.takeIf { it.isNotBlank() } ?: return false
            // The proposal, the increased attempt count (capped at 1000) and the next retry time
            // are saved before any network call. Because of that, a request that never returns
            // still leaves the record rescheduled. Example: attempts 2 becomes 3, and
            // nextAttemptAtMs becomes now + backoff(3), which is 30 minutes.
            var budget = record.state.copy(
                proposal = proposal,
                attempts = (record.state.attempts + 1).coerceAtMost(1000),
                nextAttemptAtMs = Mr20TimeEvidence.add(
                    now,
                    backoff(record.state.attempts + 1)
                ),
                lastCode = "awaiting_verification"
            )
            // replace returning null means the write was refused, so processing stops here. Later
            // steps work on the returned record.
            record = storage.replace(
                record,
                budget,
                runtime
            ) ?: return false
            if (!current(record, runtime)) return false
            // Each HTTP call has its own 15 s limit. current is checked before and after the call
            // because the runtime may be retired while the call is suspended.
            val retryResult = withTimeout(httpBudgetMs) { transport.card(cardId) }
            if (!current(record, runtime)) return false
            val identity: Mr20TimeServerIdentity
            when (retryResult) {
                is Mr20TimeRemote.Failure -> {
                    // 404 means the card is gone, which is final. Any other failure defers, using
                    // the server's code if there is one.
                    if (retryResult.status == HTTP_NOT_FOUND) {
                        block(record, runtime, "card_deleted")
                    } else {
                        defer(
                            record,
                            runtime,
                            retryResult.code ?: "detail_unavailable",
                            backoff(record.state.attempts)
                        )
                    }
                    return false
                }
                is Mr20TimeRemote.Success -> {
                    // identity needs every field present and matching, but contradictsIdentity
                    // fires only on a field that is present and different. So a card with
                    // incomplete data is deferred, and a card whose data really differs is
                    // blocked.
                    identity = identity(retryResult.data, record, runtime) ?: run {
                        if (contradictsIdentity(retryResult.data, record, runtime)) {
                            block(record, runtime, "card_identity_changed")
                        } else {
                            defer(
                                record,
                                runtime,
                                "detail_unverified",
                                backoff(record.state.attempts)
                            )
                        }
                        return false
                    }
                    // An identity saved on an earlier attempt pins the card. A later read that
                    // resolves to a different identity is blocked.
                    if (record.state.identity != null && record.state.identity != identity) {
                        block(record, runtime, "card_identity_changed")
                        return false
                    }
                    budget = record.state.copy(identity = identity)
                    record = storage.replace(
                        record,
                        budget,
                        runtime
                    ) ?: return false
                    // If the server already shows the proposed time as confirmed, the record is
                    // finished without submitting again.
                    if (isVerified(retryResult.data, proposal)) {
                        return finish(record, retryResult.data, runtime)
                    }
                    // If the card is neither verified nor still unknown, the server holds some
                    // other time. Submitting would conflict with it, so the record is blocked.
                    if (!stillUnknown(retryResult.data)) {
                        block(record, runtime, "recording_time_conflict")
                        return false
                    }
                }
            }

            if (!current(record, runtime)) return false
            // The confirmation is keyed by the original session id and carries the original card
            // id and manifest hash. It also carries the proposal's meeting time and rtc.
            val submitResult = withTimeout(httpBudgetMs) {
                transport.confirm(
                    original.sessionId,
                    RecordingSessionTimeConfirmationRequest(
                        original.cardId,
                        original.manifestHash,
                        proposal.meetingTimeMs,
                        proposal.rtc
                    )
                )
            }
            if (!current(record, runtime)) return false
            when (submitResult) {
                is Mr20TimeRemote.Failure -> {
                    // A code from PERMANENT_FAILURES blocks the record only when the status is
                    // neither 404 nor 405. Those two statuses, like every other failure, lead to a
                    // deferred retry.
                    if (submitResult.status != HTTP_NOT_FOUND &&
                        submitResult.status != HTTP_METHOD_NOT_ALLOWED &&
                        submitResult.code in PERMANENT_FAILURES
                    ) {
                        block(record, runtime, submitResult.code ?: "time_rejected")
                        return false
                    }
                    defer(
                        record,
                        runtime,
                        submitResult.code ?: "submit_unavailable",
                        backoff(record.state.attempts)
                    )
                    return false
                }
                is Mr20TimeRemote.Success -> {
                    val receipt = submitResult.data
                    if (receipt.cardDeleted) {
                        block(record, runtime, "card_deleted")
                        return false
                    }
                    // The receipt must name exactly the card, session and manifest confirmed by
                    // the card read before the submit.
                    if (receipt.cardId != identity.cardId ||
                        receipt.sessionId != identity.sessionId ||
                        receipt.manifestHash != identity.manifestHash
                    ) {
                        block(record, runtime, "receipt_identity_changed")
                        return false
                    }
                    // The server's confirmation is checked only when the receipt says the change
                    // was applied, confirmed, and carries the proposed time. Any other receipt is
                    // retried later.
                    if (receipt.applied != null &&
                        receipt.timeQuality == "confirmed" &&
                        receipt.meetingTimeMs == proposal.meetingTimeMs
                    ) {
                        val detailResult = withTimeout(httpBudgetMs) { transport.card(cardId) }
                        if (!current(record, runtime)) return false
                        // The cast treats any non-Success result as a Failure.
                        val detail = detailResult as? Mr20TimeRemote.Success ?: run {
                            val failure = detailResult as Mr20TimeRemote.Failure
                            if (failure.status == HTTP_NOT_FOUND) {
                                block(record, runtime, "card_deleted")
                            } else {
                                defer(
                                    record,
                                    runtime,
                                    failure.code ?: "verification_unavailable",
                                    backoff(record.state.attempts)
                                )
                            }
                            return false
                        }
                        val verifiedIdentity = identity(detail.data, record, runtime)
                        // A verification read that neither resolves an identity nor contradicts
                        // one is deferred. A read that contradicts one falls through to the
                        // inequality check below, because null never equals identity.
                        if (verifiedIdentity == null && !contradictsIdentity(detail.data, record, runtime)) {
                            defer(
                                record,
                                runtime,
                                "detail_unverified",
                                backoff(record.state.attempts)
                            )
                            return false
                        }
                        if (verifiedIdentity != identity) {
                            block(record, runtime, "card_identity_changed")
                            return false
                        }
                        if (isVerified(detail.data, proposal)) {
                            return finish(record, detail.data, runtime)
                        }
                        // Confirmed with a different time, or a quality other than unknown, counts
                        // as a conflict. Still unknown is retried after backoff.
                        if (stillUnknown(detail.data)) {
                            defer(record, runtime, "server_still_unknown", backoff(record.state.attempts))
                        } else {
                            block(record, runtime, "recording_time_conflict")
                        }
                        return false
                    }
                    defer(record, runtime, "confirmation_unverified", backoff(record.state.attempts))
                    return false
                }
            }
        }

    // If onVerified returns false, nothing is written and the record stays as it was saved before.
    // current is checked both before and after that suspending callback, so DONE is never written
    // for a runtime that retired while the callback ran.
    private suspend fun finish(
        record: Mr20TimeCorrectionRecord,
        card: CardVo,
        runtime: Mr20TimeCorrectionRuntime
    ): Boolean {
        if (!current(record, runtime)) return false
        if (!onVerified(record, card, runtime)) return false
        currentCoroutineContext().ensureActive()
        if (!current(record, runtime)) return false
        // DONE clears lastCode but leaves attempts, identity and proposal as they were.
        val completed = record.state.copy(phase = Mr20TimeCorrectionState.DONE, lastCode = null)
        return storage.replace(record, completed, runtime) != null
    }

    // The check requires the runtime to be current, the same owner and the same origin
    // environment, and a binding that is exactly CURRENT. A WAITING binding fails it.
    private fun current(
        record: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime
    ): Boolean = runtime.isCurrent() &&
        record.owner == runtime.owner &&
        record.origin.environment == runtime.environment &&
        runtime.binding(record) == Mr20TimeCorrectionRuntime.Binding.CURRENT

    // Returns null if any required field is missing or blank, or if any of them disagrees with the
    // record, the runtime's user or the record's original result. recordingSource must equal 3.
    private fun identity(
        card: CardVo,
        record: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime
    ): Mr20TimeServerIdentity? {
        val recordingContext = card.payload.info.recordingContext ?: return null
        val manifest = card.payload.info.audioManifest ?: return null
        val hash = manifest.manifestHash?.takeIf { it.isNotBlank() } ?: return null
        val sessionId = recordingContext.sessionId?.takeIf { it.isNotBlank() } ?: return null
        if (card.card_id != record.cardId ||
            card.user_id != runtime.userId ||
            card.recordingSource != 3 ||
            recordingContext.sessionKey != record.sessionKey
        ) {
            return null
        }
        // If there is no original result, only the record and runtime checks above apply.
        val original = record.originalResult
        if (original != null &&
            (original.cardId != card.card_id ||
                original.sessionId != sessionId ||
                original.manifestHash != hash)
        ) {
            return null
        }
        return Mr20TimeServerIdentity(card.card_id, sessionId, hash)
    }

    // Unlike identity, a missing or blank server field never counts as a contradiction here.
    private fun contradictsIdentity(
        card: CardVo,
        record: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime
    ): Boolean {
        val context = card.payload.info.recordingContext
        val manifest = card.payload.info.audioManifest
        // The expected session and manifest come from the original result first and from the saved
        // identity second. If neither is known, those two checks cannot fire.
        val expectedSession = record.originalResult?.sessionId ?: record.state.identity?.sessionId
        val expectedManifest = record.originalResult?.manifestHash ?: record.state.identity?.manifestHash
        return card.card_id?.takeIf { it.isNotBlank() }?.let { it != record.cardId } == true ||
            card.user_id?.takeIf { it.isNotBlank() }?.let { it != runtime.userId } == true ||
            card.recordingSource?.let { it != 3 } == true ||
            context?.sessionKey?.let { it != record.sessionKey } == true ||
            context?.sessionId?.let { expectedSession != null && it != expectedSession } == true ||
            manifest?.manifestHash?.let { expectedManifest != null && it != expectedManifest } == true
    }

    // Unknown quality with no meetingTime means the server has no time yet, so a confirmation may
    // still be submitted.
    private fun stillUnknown(card: CardVo): Boolean =
        card.payload.info.recordingContext?.timeQuality == "unknown" &&
            card.payload.info.meetingTime == null

    // Verified requires confirmed quality and a meetingTime exactly equal to the proposal's.
    private fun isVerified(
        card: CardVo,
        proposal: Mr20TimeProposal
    ): Boolean = card.payload.info.recordingContext?.timeQuality == "confirmed" &&
        card.payload.info.meetingTime == proposal.meetingTimeMs

    // Only the phase and lastCode are changed. The binding check is turned off so that a record
    // whose binding was retired can still be blocked.
    private fun block(
        record: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime,
        code: String
    ) = storage.replace(
        record,
        record.state.copy(
            phase = Mr20TimeCorrectionState.BLOCKED,
            lastCode = code
        ),
        runtime,
        requireBinding = false
    )

    // The delay is counted from a fresh nowMs() reading, not from the flush's start time. The
    // phase is left unchanged.
    private fun defer(
        record: Mr20TimeCorrectionRecord,
        runtime: Mr20TimeCorrectionRuntime,
        code: String,
        delayMs: Long,
        requireRecorderBinding: Boolean = true
    ) = storage.replace(
        record,
        record.state.copy(
            nextAttemptAtMs = Mr20TimeEvidence.add(nowMs(), delayMs),
            lastCode = code
        ),
        runtime,
        requireRecorderBinding
    )

    private companion object {
        const val HTTP_NOT_FOUND = 404
        const val HTTP_METHOD_NOT_ALLOWED = 405
        // These codes block only through the status check in processRecord's submit handling.
        val PERMANENT_FAILURES = setOf(
            "recording_time_conflict",
            "recording_time_gone",
            "recording_time_epoch_mismatch",
            "session_manifest_conflict",
            "session_cleanup_pending",
            "segment_already_imported",
            "invalid_manifest",
            "invalid_recording_time",
            "invalid_recording_source",
            "device_not_owned"
        )

        // The attempt count picks a delay from the list, clamped to the first and last entries.
        // For example, attempts 1 gives 1 minute, attempts 4 gives 2 hours, and attempts 0 or 9
        // give 1 minute and 6 hours.
        fun backoff(attempts: Int): Long = listOf(
            60_000L,
            5 * 60_000L,
            30 * 60_000L,
            2 * 60 * 60_000L,
            6 * 60 * 60_000L
        )[(attempts - 1).coerceIn(0, 4)]
    }
}
