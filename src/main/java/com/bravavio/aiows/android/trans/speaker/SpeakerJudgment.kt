package com.bravavio.aiows.android.trans.speaker

/**
 * Trans-layer copy of a speaker judgment.
 */
data class SpeakerJudgment(
    val name: String? = null,
    val role: String? = null,
    val roleDisplay: String? = null,
    val nameConfidence: String? = null,
    val source: String? = null,
    val roleSource: String? = null,
    val contactCardId: String? = null,
    /**
     * Local self-label for this speaker.
     */
    val currentSelfLabel: String? = null,
)
