package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ProMeetingController(
  private val scope: CoroutineScope,
  private val client: ProLiveClient,
  private val target: CellularUploadTarget,
  private val context: ProPrivateContext,
) : ProGuestShareActions {
  private val mutable = MutableStateFlow(ProMeetingState())
  private val path = "/api/external/v1/devices/${target.deviceId}/live-meetings"
  private var poll: Job? = null
  private var recoveryPoll: Job? = null
  private var generation = 0L
  private var selectionRevision = 0L
  private var restoreId: String? = null
  private var prepareRecovery: PrepareRecoveryIntent? = null
  private var journalReadFailed = false

  fun start() {
    // A running poll makes start a no-op; otherwise bumping generation retires any older loops,
    // which exit on their next check.
    if (poll?.isActive == true) return
    generation += 1
    val epoch = generation
    // Prepare recovery runs in its own loop, independent of the meeting poll.
    recoveryPoll = scope.launch {
      while (isActive && valid() && generation == epoch) {
        try {
          refreshAuth()
          recoverPrepare(epoch)
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // Retried on the next cycle.
        }
        delay(2000)
      }
    }
    poll = scope.launch {
      while (isActive && valid() && generation == epoch) {
        try {
          refreshAuth()
          // Capability read failures are ignored so state polling continues.
          try {
            readCapabilities()
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
          }
          // Captured before any request so a selection change during the fetch can be detected
          // afterwards.
          val selection = selectionRevision
          val current = mutable.value.meeting
          // No meeting selected: restore it by id or from the owner's meetings.
          if (current == null && (restoreId != null || (prepareRecovery == null && !journalReadFailed))) {
            // An explicit restore id wins over owner recovery; a pending prepare
            // recovery or a failed journal read suppresses owner recovery.
            val restored = if (restoreId != null) {
              ProMeetingWire.decode(
                client.json("$path/$restoreId", ProMeetingWire.recordingOutcomeQuery),
                target.deviceId,
                restoreId,
              )
            } else {
              readOwnerMeeting(includeRecordingFailure = true)
            }
            // The fetch suspended, so the result applies only if the loop is still current, no
            // newer selection was made, nothing filled the slot meanwhile and no operation is
            // busy.
            if (valid() && generation == epoch && selectionRevision == selection && mutable.value.meeting == null && !mutable.value.busy && restored != null) {
              mutable.value = mutable.value.copy(meeting = restored, textRes = R.string.pro_flow_restored)
            }
          } else if (current != null) {
            val dto = try {
              ProMeetingWire.decode(
                client.json("$path/${current.id}", ProMeetingWire.recordingOutcomeQuery),
                target.deviceId,
                current.id,
              )
            } catch (error: ProLiveHttpError) {
              val intent = prepareRecovery?.takeIf { it.meetingId == current.id }
              // A 404 for the meeting a prepare recovery is tracking marks that intent for a
              // ledger lookup; the error is still rethrown, so this cycle ends in the retry text.
              if (error.status == 404 && intent != null) intent.requiresLedgerLookup = true
              throw error
            }
            // Stale replies are dropped: the selected meeting must still be the one fetched, and
            // ProMeetingWire.accept must take the new record over the held one.
            if (
              valid() && generation == epoch && selectionRevision == selection &&
              mutable.value.meeting?.id == current.id &&
              ProMeetingWire.accept(mutable.value.meeting, dto)
            ) {
              settleTerminal(dto)
              mutable.value = mutable.value.copy(
                meeting = dto,
                textRes = stateText(dto),
                translation = mutable.value.translation?.retainExact(dto),
              )
            }
          }
          readTranslation(epoch)
          if (valid() && generation == epoch) {
            updatePrepareFlags()
            if (mutable.value.preparationShareBlocked) {
              mutable.value = mutable.value.copy(
                textRes = R.string.pro_flow_retry,
              )
            }
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          if (valid() && generation == epoch) {
            mutable.value = mutable.value.copy(textRes = R.string.pro_flow_retry)
          }
        }
        // Read after the try so the pacing uses the state this cycle left, including after a
        // failure.
        val state = mutable.value
        val current = state.meeting
        // True only while a live meeting has a final segment with no translation text and a
        // translation is selected or targeted.
        val needsTranslation = (state.translationSelected || state.translation?.target != null) &&
          current?.state in setOf("recording", "reconnecting", "processing") &&
          current?.segments.orEmpty().any { it.final && state.translation?.textFor(it) == null }
        // Poll faster while final segments of a live meeting still lack a translation.
        delay(if (needsTranslation && !state.translationReadFailed) 1000 else 2000)
      }
      // Reached when the loop exits; private results are cleared only when validity was lost, not
      // when a newer generation took over.
      if (!valid()) clearPrivateResults()
    }
  }

  /**
   * Ties a pending prepare to its meeting id, which may be null, and to the idempotency key for
   * the retried request.
   */
  private class PrepareRecoveryIntent(val meetingId: String?, val idempotencyKey: String) {
    var requiresLedgerLookup = false
  }
}
