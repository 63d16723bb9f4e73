/*
 * Decides whether a finished recording is held locally: only a duration of 1 to 30,000 ms with
 * complete voice analysis and zero speech yields NO_SPEECH, while null durations fall outside the
 * range; isHold also accepts SHORT.
 */
package com.bravavio.aiows.android.common.service

internal object RecordingPrecheckPolicy {
    const val NO_SPEECH = "LOCAL_NO_SPEECH_HELD"
    const val SHORT = "LOCAL_SHORT_RECORDING_HELD"

    const val MAXIMUM_VAD_DURATION_MS = 30_000L

    fun holdReason(durationMs: Long?, speechMs: Long?, complete: Boolean): String? =
        when {
            !shouldInspectVoice(durationMs) -> null
            !complete -> null
            speechMs == 0L -> NO_SPEECH
            else -> null
        }

    fun shouldInspectVoice(durationMs: Long?): Boolean =
        durationMs in 1..MAXIMUM_VAD_DURATION_MS

    fun isHold(reason: String?): Boolean =
        reason == SHORT || reason == NO_SPEECH
}
