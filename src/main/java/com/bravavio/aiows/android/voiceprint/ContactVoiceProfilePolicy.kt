package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.memory.network.bean.VoiceprintEntryBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintLearningState
import com.bravavio.aiows.android.memory.network.bean.VoiceprintOrigin

/**
 * Pure rules for the contact voice profile screen.
 */
object ContactVoiceProfilePolicy {

    /** Whether the screen has anything to show or to give the user. */
    fun isManageable(entry: VoiceprintEntryBean?): Boolean {
        if (entry == null) return false
        if (entry.hasAny || entry.learningAuthorized) return true
        // An entry with no samples and no authorization is still manageable if any meeting origin
        // has a recognition state other than NONE.
        return listOf(VoiceprintOrigin.MEETING, VoiceprintOrigin.MEETING_PHONE, VoiceprintOrigin.MEETING_DEVICE)
            .any { entry.recognitionState(it) != VoiceprintLearningState.NONE }
    }

    /**
     * Any 4xx status is a definitive rejection, except 408 (request timeout) and 429 (rate limit),
     * which are retryable.
     */
    fun isDefinitiveRejection(status: Int?): Boolean =
        status != null && status in 400..499 && status != 408 && status != 429
}
