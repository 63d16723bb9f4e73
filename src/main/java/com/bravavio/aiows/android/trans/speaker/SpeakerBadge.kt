/*
 * Lists the badge states a speaker can carry, with two checks that group the pending states and
 * the voiceprint states.
 */
package com.bravavio.aiows.android.trans.speaker

enum class SpeakerBadge {
    NONE,
    AI,
    VOICEPRINT,
    PENDING,
    PENDING_VOICEPRINT;

    val isPending: Boolean get() = this == PENDING || this == PENDING_VOICEPRINT

    fun isVoiceprint(): Boolean = this == VOICEPRINT || this == PENDING_VOICEPRINT
}
