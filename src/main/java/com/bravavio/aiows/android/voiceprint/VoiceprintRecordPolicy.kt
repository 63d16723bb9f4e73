/*
 * Duration limits and server error-code handling for voiceprint takes. Takes under 8 s count as
 * too short, and recording auto-stops at 20 s or more.
 */
package com.bravavio.aiows.android.voiceprint

object VoiceprintRecordPolicy {
    const val MIN_DURATION_MS = 8_000L
    const val MAX_DURATION_MS = 20_000L

    fun isTooShort(durationMs: Long): Boolean = durationMs < MIN_DURATION_MS

    fun shouldAutoStop(elapsedMs: Long): Boolean = elapsedMs >= MAX_DURATION_MS

    enum class SubmitError {
        SELF_CONTACT_MISSING,
        TOO_SHORT,
        TOO_QUIET,
        INCONSISTENT_AUDIO,
        DECODE_FAILED,
        GENERIC,
    }

    /**
     * Matches substrings of the trimmed, lowercased code in this order, so "ERR:Too-Short" is
     * TOO_SHORT. A code containing both "too-short" and "too-quiet" resolves to TOO_SHORT. Null or
     * unmatched codes are GENERIC.
     */
    fun classifySubmitError(code: String?): SubmitError {
        val normalized = code?.trim()?.lowercase().orEmpty()
        return when {
            normalized.contains("self-contact-missing") -> SubmitError.SELF_CONTACT_MISSING
            normalized.contains("too-short") -> SubmitError.TOO_SHORT
            normalized.contains("too-quiet") -> SubmitError.TOO_QUIET
            normalized.contains("inconsistent-audio") -> SubmitError.INCONSISTENT_AUDIO
            normalized.contains("decode-failed") -> SubmitError.DECODE_FAILED
            else -> SubmitError.GENERIC
        }
    }

    /**
     * Audio-quality errors invite another take; a missing self contact or an unknown error does
     * not.
     */
    fun isReRecordable(error: SubmitError): Boolean = when (error) {
        SubmitError.TOO_SHORT,
        SubmitError.TOO_QUIET,
        SubmitError.INCONSISTENT_AUDIO,
        SubmitError.DECODE_FAILED -> true
        SubmitError.SELF_CONTACT_MISSING,
        SubmitError.GENERIC -> false
    }
}
