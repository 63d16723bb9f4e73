/*
 * Runs one recovery pass over the journaled phone recordings of the current owner and returns how
 * many were completed. It returns 0 at once if a recording is unfinished or if another pass holds
 * the shared mutex. It first lets reconcileUploadedHeldRecordings finish held uploads, then tries
 * recoverOne on each remaining unblocked entry, each step under its own timeout.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.upload.OwnedAudioUpload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun recoverCurrent(
    context: Context,
    attemptTimeoutMillis: Long,
    approveHeldTranscription: Boolean,
    onlySessionId: String?
): Int {
    // tryLock makes a concurrent pass return 0 rather than wait; this check sits outside the try,
    // so finally never unlocks a mutex this call did not take.
    if (PhoneRecordingService.hasUnfinishedRecording()) return 0; if (!PendingPhoneCards.mutex.tryLock()) return 0
    try {
        val token = OwnedAudioUpload.capture(context) ?: return 0
        // The snapshot is taken before reconciliation, so if two entries were incomplete and
        // reconciliation completes one, recovered starts at 1.
        val eligibleBeforeScan = PendingPhoneCards.journal(context).entries(token.ownerFingerprint)
            .filterNot { it.completedSource }.filter { onlySessionId == null || it.sessionId == onlySessionId }
        withTimeoutOrNull(attemptTimeoutMillis) { PendingPhoneCards.reconcileUploadedHeldRecordings(context, token) }
        var recovered = PendingPhoneCards.journal(context).entries(token.ownerFingerprint)
            .count { it.completedSource && eligibleBeforeScan.any { before -> before.sameAudio(it) } }
        for (candidate in PendingPhoneCards.journal(context).entries(token.ownerFingerprint)
            .filter { it.blockedCode == null && !it.completedSource && (onlySessionId == null || it.sessionId == onlySessionId) }
            .filter {
                // Held entries pass only when approval is requested for that exact session; when
                // onlySessionId is null, held entries are always skipped.
                if (it.automaticTranscriptionHoldReason == null) {
                    true
                } else {
                    approveHeldTranscription && it.sessionId == onlySessionId
                }
            }) {
            var pending = candidate
            val manual = approveHeldTranscription && pending.sessionId == onlySessionId
            // If the epoch is no longer current, check throws and the outer handler returns 0.
            if (manual) AccountEpochGates.get(context)
                .commitIfCurrent(token) { pending = PendingPhoneCards.journal(context).approveTranscription(pending) }
                .let { check(it) }
            if (PhoneRecordingService.ownsPendingContinuation(token, pending.sessionId)) {
                continue
            }
            try {
                // A timeout (null) and a false result both leave the entry in the journal
                // uncounted.
                if (withTimeoutOrNull(attemptTimeoutMillis) {
                        PendingPhoneCards.recoverOne(
                            context,
                            token,
                            pending
                        )
                    } == true) {
                    recovered += 1
                } else {
                    Log.w("PendingPhoneCards", "Original metadata attempt timed out; index retained")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not logged as a recovery failure.
                throw error
            } catch (error: Exception) {
                val code = TranscriptionQuotaGate.classify(error).businessError?.code
                // A terminal code blocks the entry only while the owner token is unchanged, and
                // the blocked entry is then filtered out of later passes.
                if (RecordingSourceFailure.isTerminal(code) && OwnedAudioUpload.capture(context) == token) {
                    AccountEpochGates.get(context)
                        .commitIfCurrent(token) { PendingPhoneCards.journal(context).block(pending, requireNotNull(code)) }
                }
                Log.w("PendingPhoneCards", "Original recording retained: ${error.javaClass.simpleName}")
            }
        }
        return recovered
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("PendingPhoneCards", "Pending index retained: ${error.javaClass.simpleName}"); return 0
    } finally {
        PendingPhoneCards.mutex.unlock()
    }
}
