/*
 * Sorts a transcription task's numeric status and status text into failure categories for Home
 * cards. Every check reads the reason code, which reasonCode takes as the trimmed text before the
 * first colon, and pairs it with a set of allowed status values. isRetryableTranscriptionFailure
 * builds on the other checks: status 4 or 5 counts as retryable only when none of the review,
 * small-audio, no-speech or permanent-session checks match.
 */
package com.bravavio.aiows.android.home.adapter

import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import java.util.Locale

internal object HomeAudioTranscriptionStatus {
    private const val QUOTA_EXHAUSTED_CODE = "QUOTA_EXHAUSTED"

    private val noSpeechReasonCodes = setOf(
        "NO_SPEECH_DETECTED",
        "EMPTY_TRANSCRIPT",
        "LOW_INFORMATION_TRANSCRIPT",
    )

    /**
     * Statuses 4, 5 and 6 allow the no-speech and small-audio checks to match, while retryable
     * failures are limited to 4 and 5.
     */
    private val noSpeechCompatibleStatuses = setOf(4, 5, 6)
    private val retryableFailureStatuses = setOf(4, 5)

    private val formatUnsupportedCodes = setOf(
        "AUDIO_FORMAT_UNSUPPORTED",
        "INVALID_AUDIO_SAMPLE_RATE",
        "INVALID_AUDIO_BIT_RATE",
        "INVALID_AUDIO_PACKAGE",
    )

    private val corruptedCodes = setOf("FILE_CORRUPTED", "FILE_DECODE_FAILED", "DECODE_ERROR")

    fun isUserCancelled(status: Int?, statusText: String?): Boolean {
        return status == 4 && reasonCode(statusText) == "USER_CANCELLED"
    }

    fun localPrecheckReason(status: Int?, statusText: String?): String? {
        val code = reasonCode(statusText) ?: return null
        // The code is returned only for status 6 when the precheck policy treats it as a hold;
        // otherwise the result is null.
        return code.takeIf { status == 6 && RecordingPrecheckPolicy.isHold(it) }
    }

    fun isNoSpeechFailure(status: Int?, statusText: String?): Boolean {
        if (status in noSpeechCompatibleStatuses) {
            return reasonCode(statusText) in noSpeechReasonCodes
        }
        return false
    }

    fun isAwaitingReview(status: Int?, statusText: String?): Boolean =
        status in setOf(4, 5) &&
            reasonCode(statusText) in setOf(
                "long-recording-review",
                "long-recording-review-required",
            )

    fun isRetryableTranscriptionFailure(status: Int?, statusText: String?): Boolean =
        status in retryableFailureStatuses &&
            !isAwaitingReview(status, statusText) &&
            !isSmallAudioRejected(status, statusText) &&
            !isNoSpeechFailure(status, statusText) &&
            !isPermanentSessionFailure(status, statusText)

    fun isSmallAudioRejected(status: Int?, statusText: String?): Boolean =
        status in noSpeechCompatibleStatuses && reasonCode(statusText) == "EMPTY_AUDIO_REJECTED"

    fun isPermanentSessionFailure(status: Int?, statusText: String?): Boolean =
        status == 5 && reasonCode(statusText) in setOf(
            "SESSION_TOO_LONG",
            "SESSION_ASSEMBLY_FAILED",
            "SESSION_PROVIDER_UNSUPPORTED",
        )

    /**
     * This match ignores case and treats hyphens as underscores, so "quota-exhausted: limit" gives
     * "quota-exhausted", which normalizes to QUOTA_EXHAUSTED.
     */
    fun isQuotaExhaustedFailure(status: Int?, statusText: String?): Boolean =
        status in retryableFailureStatuses &&
            reasonCode(statusText)
                ?.uppercase(Locale.ROOT)
                ?.replace('-', '_') == QUOTA_EXHAUSTED_CODE

    /**
     * Example: "  FILE_TOO_LARGE : 30MB " gives "FILE_TOO_LARGE". Null text, blank text or text
     * that starts with a colon gives null.
     */
    fun reasonCode(statusText: String?): String? {
        val raw = statusText?.trim()?.ifEmpty { null } ?: return null
        return raw.substringBefore(':').trim().ifEmpty { null }
    }

    /**
     * The status value is not checked here, so the defect comes from the text alone, and codes are
     * compared case-sensitively.
     */
    fun audioDefectFor(statusText: String?): AudioDefect? =
        when {
            reasonCode(statusText) == "EMPTY_AUDIO_REJECTED" -> AudioDefect.TOO_SMALL
            reasonCode(statusText) == "FILE_TOO_LARGE" -> AudioDefect.TOO_LARGE
            reasonCode(statusText) in formatUnsupportedCodes -> AudioDefect.FORMAT_UNSUPPORTED
            reasonCode(statusText) in corruptedCodes ->
                AudioDefect.CORRUPTED
            else -> null
        }

    enum class AudioDefect {
        TOO_SMALL,
        TOO_LARGE,
        FORMAT_UNSUPPORTED,
        CORRUPTED,
    }
}
