package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

internal class ProMeetingController(
    private val ownerAccess: ProMeetingOwnerAccess,
    private val scope: CoroutineScope,
    private val client: ProLiveClient,
    private val mutable: MutableStateFlow<ProMeetingState>,
    private val guestMutable: MutableStateFlow<ProGuestShareState>,
    private val path: String,
    private val guestAttempt: ProGuestShareAttempt
) : ProGuestShareActions {
    private var action: Job? = null
    private var guestAction: Job? = null
    private var poll: Job? = null
    private var closed = false
    private var generation = 0L
    private var selectionRevision = 0L
    private var capabilitiesRead = false
    private var restoreId: String? = null
    private var prepareRecovery: PrepareRecoveryIntent? = null
    private var followPrepare: PrepareRecoveryIntent? = null
    private var recoveryPoll: Job? = null

    fun cancelPrepared() {
        // A second tap while an action is running is ignored rather than starting a parallel
        // DELETE.
        if (action?.isActive == true) return
        // Results are only applied while the controller is still in the same generation.
        val epoch = generation
        action = scope.launch {
            val meeting = mutable.value.meeting ?: return@launch
            if (meeting.state != "prepared" || mutable.value.busy) return@launch
            mutable.value = mutable.value.copy(busy = true)
            try {
                client.json("$path/${meeting.id}", method = "DELETE")
                // The DELETE can finish after stop() or after another meeting was chosen, so the
                // result is applied only if the controller is open, the generation is unchanged
                // and the same meeting is still selected.
                if (valid() && generation == epoch && mutable.value.meeting?.id == meeting.id) {
                    // Bumping the revision marks any selection-dependent work started before the
                    // cancel as outdated.
                    selectionRevision += 1L
                    mutable.value = mutable.value.copy(meeting = null, messageRes = R.string.pro_flow_cancel_notice, prepareError = null)
                    restoreId = null
                    // Recovery state is dropped only when it belongs to the cancelled meeting;
                    // recovery for another meeting is kept.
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
                // After stop() the generation has moved on, so a stale job leaves busy alone
                // rather than overwriting state from the newer generation.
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

    fun stop() {
        // Incrementing first makes every job launched earlier see a changed epoch and discard its
        // results.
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
        clearPrivateResults()
    }

    fun close() {
        stop()
        closed = true
        // close() stops its jobs before cancelling the scope, and afterwards valid() blocks late
        // results.
        scope.cancel()
        client.close()
    }

    private class PrepareRecoveryIntent(
        val requestId: String,
        val mode: String,
        val translationTarget: String?,
        var meetingId: String? = null,
        val translationSource: String? = null
    ) {
        var submitted = false
        var confirmed: ProMeeting? = null
        var activeAttempts = 0
        var requiresLedgerLookup = false
        var unavailable = false
    }
}
