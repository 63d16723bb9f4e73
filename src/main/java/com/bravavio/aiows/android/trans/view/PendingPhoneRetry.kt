/*
 * Takes one pending phone card from lookup, through an optional voice-gate confirmation, to a
 * recovery request for the session. current() is checked again after each step, so a page that no
 * longer owns the button does not submit, show a toast or touch the button.
 */
package com.bravavio.aiows.android.trans.view

import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.audio.ManualRecordingVoiceGate
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import java.util.concurrent.CancellationException

/**
 * 从 Play v3 重试与 entry 为同一段音频的待确认卡片。
 *
 * 卡片没有 object key 时，先用本地源通过录音确认门确认后再提交重试。
 */
internal suspend fun AudioPlayV3Activity.retryPendingPhone(
    current: () -> Boolean,
    session: String,
    applyButton: MaterialButton,
    entry: PendingPhoneCard,
) {
    try {
        // singleOrNull gives null when zero or several visible cards share the audio, so an
        // ambiguous match stops the retry.
        val attached = PendingPhoneCards.visiblePending(applicationContext)
            .filter { it.sameAudio(entry) }
            .singleOrNull()
        // Only retry while this page still owns the button and the card is not blocked;
        // the voice-gate wait is cancelled once ownership or AI consent is lost.
        if (!current() || attached == null || attached.blockedCode != null) return
        if (attached.objectKey == null) {
            val source = PendingPhoneCards.localSourceForSession(applicationContext, session)
                ?: return
            val accepted = ManualRecordingVoiceGate.confirm(
                activity = this,
                owner = this,
                paths = listOf(source),
            ) {
                // Thrown from the gate's callback to end the wait; if it escapes confirm, the
                // catch below rethrows it instead of reporting a failure.
                if (!current() || !AiConsentGate.isAccepted()) {
                    throw CancellationException("Recording owner changed")
                }
            }
            if (!accepted) return
        }
        // The list is read again because the card may have left it during the confirmation.
        val stillVisible = PendingPhoneCards.visiblePending(applicationContext)
            .any { it.sameAudio(attached) }
        if (!current() || !stillVisible) return
        val submitted = PendingPhoneCards.recoverCurrent(
            context = applicationContext,
            onlySessionId = session,
            approveHeldTranscription = true,
        )
        // Any positive result counts as requested; zero or less shows the failure text.
        if (current()) {
            Toast.makeText(
                this,
                if (submitted > 0) R.string.pending_phone_retry_requested
                else R.string.phone_ai_retry_failed,
                Toast.LENGTH_LONG,
            ).show()
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a retry failure.
        throw cancelled
    } catch (_: Exception) {
        if (current()) {
            Toast.makeText(this, R.string.phone_ai_retry_failed, Toast.LENGTH_LONG).show()
        }
    } finally {
        // Runs on every exit, including early returns and cancellation, but only re-enables the
        // button while the page still owns it.
        if (current()) applyButton.isEnabled = true
    }
}
