/*
 * Stops a phone recording and decides whether the resulting card must hold transcription. It waits
 * for the audio file to flush, then measures duration and speech from the recognizer's VAD
 * counters, falling back to decoding the file. If no speech was seen, it runs a deeper content
 * inspection. The result is reported as telemetry. A non-null hold reason persists a pending card
 * and holds it inside an account-epoch commit. Every path then finishes on the main thread with
 * the same flush flag, hold reason, path and inspection.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.alibaba.AlibabaNui
import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PhoneRecordingService.finalizeStopAndCreateCard(
    nui: AlibabaNui?,
    owner: AccountEpochToken?,
    session: String
) {
    val fileComplete = nui?.awaitAudioFileFlushed() == true
    val audioPath = resolveAudioUploadPath(audioFileName)
    var inspection = if (fileComplete && audioPath != null) {
        // Negative captured duration is treated as unknown, so the file itself is decoded instead.
        val decodedDuration = nui?.capturedAudioDurationMs()?.takeIf { it >= 0L }
            ?: RecordingContentInspector.durationMs(audioPath)
        val recognitionSpeech = nui?.vadSpeechMs()
        val observed = nui?.vadObservedMs()
        // Complete when VAD has seen the whole decoded audio, allowing a 32 ms tolerance.
        val recognitionComplete = decodedDuration != null && decodedDuration > 0L && recognitionSpeech != null && observed != null &&
            observed >= decodedDuration - 32L
        // Recordings over 30 s skip speech inspection and keep only the duration, with speech
        // unknown and not complete.
        if (decodedDuration != null && decodedDuration > 30_000L) {
            RecordingVoiceInspection(decodedDuration, null, false)
        } else {
            var value: RecordingVoiceInspection? = RecordingVoiceInspection(decodedDuration, recognitionSpeech, recognitionComplete)
            // Deeper inspection runs only when VAD coverage is incomplete, no speech was counted
            // and no hold reason exists yet. For example, 10_000 ms decoded but only 5_000 ms
            // observed with 0 speech qualifies.
            if (!value!!.complete && (recognitionSpeech ?: 0L) <= 0L && value!!.holdReason == null) {
                // On timeout this yields null, which drops the inspection and leaves the hold
                // reason null.
                value = withTimeoutOrNull(10_000L) { inspectRecordingContent(audioPath) }
            }
            value
        }
    } else {
        null
    }
    val holdReason = inspection?.holdReason

    RecordingTelemetry.report(
        "phone_precheck_result",
        "file_complete=$fileComplete duration_ms=${inspection?.durationMs} speech_ms=${inspection?.speechMs} " +
            "fully_inspected=${inspection?.complete} captured_duration_ms=${nui?.capturedAudioDurationMs()} " +
            "captured_speech_ms=${nui?.vadSpeechMs()} observed_ms=${nui?.vadObservedMs()} " +
            "decision=${holdReason ?: "automatic_allowed_or_unknown"}"
    )
    // Holding needs an owner and an audio path; otherwise the reason only reaches the main-thread
    // step.
    if (holdReason != null && owner != null && audioPath != null) {
        val pending = PendingPhoneCards.rememberCompleted(
            applicationContext,
            owner,
            session,
            audioPath,
            recordingStartTime,
            inspection?.durationMs ?: meetingDuration,
            transcribeLanguage,
            inspection
        )
        // check throws if commitIfCurrent reports false, so a superseded account epoch aborts
        // before the main-thread step.
        check(
            AccountEpochGates.get(applicationContext).commitIfCurrent(owner) {
                val journal = PendingPhoneCards.journal(applicationContext)
                // A blank or missing cardId leaves the pending entry unbound.
                val bound = cardId?.takeIf { it.isNotBlank() }?.let { cardId ->
                    journal.bind(pending, cardId)
                } ?: pending
                journal.holdTranscription(bound, holdReason)
            }
        )
    }
    withContext(Dispatchers.Main) {
        finalizeStopAndCreateCardOnMain(owner, session, nui, fileComplete, holdReason, audioPath, inspection)
    }
}
