package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

internal class ProMeetingController(
    private val target: CellularUploadTarget,
    private val client: ProLiveClient,
    private val journal: ProPrepareJournal,
) : ProGuestShareActions {
    private val path = "/v3/devices/${target.deviceId}/meetings"
    private val mutable = MutableStateFlow(
        ProMeetingState(
            currentTargetLanguage = ProMeetingLanguageCapability.currentTargetLanguage(),
            targetLanguageObserverAvailable =
            ProMeetingLanguageCapability.observerAvailable(),
        ),
    )
    private val guestMutable = MutableStateFlow(ProGuestShareState())
    private var generation = 0L
    private var selectionRevision = 0L
    private var restoreId: String? = null
    private var prepareRecovery: PrepareRecoveryIntent? = null
    private var followPrepare: PrepareRecoveryIntent? = null
    private var journalReadFailed = false

    /**
     * Resolve one exact cloud-owned prepare lifecycle through the prepare-request ledger.
     */
    private suspend fun resolvePrepare(intent: PrepareRecoveryIntent): ProPrepareRequestResolution {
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
        val intent = prepareRecovery ?: return
        if (mutable.value.busy || intent.unavailable) return
        // An exact meeting id that already matches the shown meeting needs no further resolution.
        if (!intent.requiresLedgerLookup &&
            intent.meetingId != null &&
            mutable.value.meeting?.id == intent.meetingId
        ) {
            return
        }
        try {
            val meetingId = intent.meetingId
            // A generated id with no meeting id yet, or an intent flagged for lookup, can only be
            // resolved through the prepare-request ledger.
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
            // The ledger or detail call suspends, so a newer generation, a replaced intent or a
            // busy state may have arrived meanwhile; a stale answer is dropped instead of
            // overwriting current state.
            if (!valid() || generation != epoch || prepareRecovery !== intent || mutable.value.busy) return
            if (resolution.unavailable) acceptUnavailable(intent, epoch)
            else resolution.meeting?.let { acceptPrepared(intent, it, epoch) }
        } catch (error: CancellationException) {
            // Cancellation is passed on instead of becoming a retry message.
            throw error
        } catch (_: Exception) {
            // Ledger unavailability does not change the durable request's outcome.
            if (!valid() || generation != epoch || prepareRecovery !== intent || followPrepare !== intent) return
            mutable.value = mutable.value.copy(messageRes = R.string.pro_flow_retry)
        }
    }

    private fun acceptPrepared(
        intent: PrepareRecoveryIntent,
        meeting: ProMeeting,
        epoch: Long,
    ) {
        if (prepareRecovery !== intent || intent.unavailable) return
        // The cloud meeting must carry the upload mode the request was saved with, and an already
        // known id must not change; either mismatch throws.
        check(meeting.uploadMode == intent.mode) { "Check failed." }
        intent.meetingId?.let { check(it == meeting.id) { "Check failed." } }
        intent.meetingId = meeting.id
        intent.confirmed = meeting
        intent.requiresLedgerLookup = false
        // Journal clearing failures are swallowed so a confirmed outcome is still applied to the
        // in-memory intent and state.
        runCatching { journal.clear(intent.requestId) }
        // Intent fields are updated even for a stale epoch, but visible state is only touched for
        // the current generation.
        if (generation != epoch) return
        if (followPrepare === intent) {
            restoreId = null
            // Guest sharing state belongs to one meeting, so it resets when the confirmed meeting
            // differs from the one shown.
            if (mutable.value.meeting?.id != meeting.id) guestMutable.value = ProGuestShareState()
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

    private fun acceptUnavailable(
        intent: PrepareRecoveryIntent,
        epoch: Long,
    ) {
        if (prepareRecovery !== intent) return
        intent.unavailable = true
        intent.confirmed = null
        runCatching { journal.clear(intent.requestId) }
        if (generation != epoch) return
        // When the unavailable intent is neither followed nor the shown meeting, only the flags
        // change and the current selection is left alone.
        if (followPrepare !== intent && (
                intent.meetingId == null ||
                    mutable.value.meeting?.id != intent.meetingId
                )
        ) {
            updatePrepareFlags()
            return
        }
        // Bumping the selection revision invalidates work tied to the meeting being cleared.
        selectionRevision += 1
        restoreId = null
        guestMutable.value = ProGuestShareState()
        mutable.value = mutable.value.copy(
            meeting = null,
            messageRes = R.string.pro_flow_failed,
            translation = null,
            restoreNeedsDetail = false,
        )
        updatePrepareFlags()
    }

    /**
     * Local terminal detection can appear without one successful cloud re-exchange, but
     * a failed or unfinished read never marks a save processed.
     */
    private fun settleTerminal(meeting: ProMeeting) {
        // Only the saved intent whose meeting id matches the terminal meeting is settled; any
        // other terminal meeting leaves the journal untouched.
        val intent = prepareRecovery?.takeIf { it.meetingId == meeting.id } ?: return
        intent.confirmed = meeting
        runCatching { journal.clear(intent.requestId) }
    }

    private fun updatePrepareFlags() {
        val generated = prepareRecovery
        // Resolution stays blocked while the journal could not be read or a generated-id intent
        // has not yet been resolved to a meeting or marked unavailable.
        val requestResolutionBlocked = journalReadFailed ||
            generated != null &&
            generated.meetingId == null &&
            !generated.unavailable
        // Upload is unavailable when the journal read failed with no restore in progress, or the
        // followed intent is unavailable, unresolved, or not the shown meeting.
        val uploadUnavailable = journalReadFailed && restoreId == null ||
            generated != null &&
            followPrepare === generated &&
            (generated.unavailable || generated.meetingId == null || mutable.value.meeting?.id != generated.meetingId)
        mutable.value = mutable.value.copy(
            prepareRequestResolutionBlocked = requestResolutionBlocked,
            uploadUnavailable = uploadUnavailable,
        )
    }

}
