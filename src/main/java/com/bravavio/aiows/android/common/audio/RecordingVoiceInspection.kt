package com.bravavio.aiows.android.common.audio

import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy

/** An MP3 duration plus optional measured PCM voice duration. */
data class RecordingVoiceInspection(
    val durationMs: Long?,
    val speechMs: Long?,
    val complete: Boolean,
) {
    /**
     * Computed on each access from the three fields, so it reflects the current precheck policy.
     */
    val holdReason: String?
        get() = RecordingPrecheckPolicy.holdReason(durationMs, speechMs, complete)
}
