/*
 * Reduces a recording's state to one yes or no for offering a summary retry. Status must be 4, 5
 * or 6, a transcript must exist without a summary, and the recording must be neither a sample nor
 * under review. No terminal, no-speech, small-audio, session, quota, awaiting-review or
 * audio-defect check may match.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus

/** Decides whether a summary retry may be offered for a recording. */
object SummaryRetryPolicy {
    /**
     * A null status is never in the set, so it yields false. The reason is tested both raw and
     * after conversion through reasonCode.
     */
    fun eligible(
        status: Int?,
        reason: String?,
        hasTranscript: Boolean,
        hasSummary: Boolean,
        sample: Boolean,
        review: Boolean,
    ): Boolean = status in setOf(4, 5, 6) &&
        hasTranscript &&
        !hasSummary &&
        !sample &&
        !review &&
        !RecordingSourceFailure.isTerminalReason(reason) &&
        !RecordingSourceFailure.isTerminal(
            HomeAudioTranscriptionStatus.reasonCode(reason),
        ) &&
        !HomeAudioTranscriptionStatus.isNoSpeechFailure(status, reason) &&
        !HomeAudioTranscriptionStatus.isSmallAudioRejected(status, reason) &&
        !HomeAudioTranscriptionStatus.isPermanentSessionFailure(
            status,
            reason,
        ) &&
        !HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(
            status,
            reason,
        ) &&
        !HomeAudioTranscriptionStatus.isAwaitingReview(status, reason) &&
        HomeAudioTranscriptionStatus.audioDefectFor(reason) == null
}
