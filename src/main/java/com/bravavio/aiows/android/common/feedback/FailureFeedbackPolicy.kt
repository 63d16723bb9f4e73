/*
 * Decides whether a retained transcription or import outcome counts as a reportable failure, and
 * reduces a failure reason to a short, lowercase machine code with a caller-supplied fallback.
 */
package com.bravavio.aiows.android.common.feedback

import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus

import kotlin.text.Regex

/** Pure derivation of which retained failures qualify for feedback. */
internal object FailureFeedbackPolicy {
    /**
     * Only statuses 4 and 5 can qualify, and the four helper checks then exclude expected
     * outcomes, so status 4 with a quota-exhausted reason yields false.
     */
    fun transcriptionFailure(status: Int?, reason: String?) =
        status in setOf(4, 5) &&
            !HomeAudioTranscriptionStatus.isAwaitingReview(status, reason) &&
            !HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(status, reason) &&
            !HomeAudioTranscriptionStatus.isNoSpeechFailure(status, reason) &&
            !HomeAudioTranscriptionStatus.isSmallAudioRejected(status, reason)

    /**
     * Because && binds tighter than ||, COMPLETED qualifies only with problem files: a count of 0
     * gives false, and a count of 2 gives true.
     */
    fun importFailure(phase: String, problemFileCount: Int = 0) =
        phase in setOf(
            "INTERRUPTED",
            "PAUSED_EXHAUSTED",
            "PARTIAL_DONE",
            "NEEDS_REVIEW"
        ) || phase == "COMPLETED" && problemFileCount > 0

    /**
     * A reason code such as "Net_Timeout" becomes "net_timeout" and passes, while a null code, a
     * code starting with '_', or one over 64 characters returns the fallback.
     */
    fun machineCode(reason: String?, fallback: String): String =
        HomeAudioTranscriptionStatus.reasonCode(reason)
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9][a-z0-9_-]{0,63}")) }
            ?: fallback
}
