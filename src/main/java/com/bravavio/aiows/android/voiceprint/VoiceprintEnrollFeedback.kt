/*
 * Turns an enrollment status into text for the user by mapping each outcome to a string resource.
 * Only the enrolled outcome formats in a speaker name.
 */
package com.bravavio.aiows.android.voiceprint

import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.VoiceprintEnrollOutcome
import com.bravavio.aiows.android.common.network.bean.VoiceprintEnrollStatus

/**
 * Maps the optional [VoiceprintEnrollOutcome] to a user-facing message. An absent [status]
 * or outcome yields `null`.
 */
object VoiceprintEnrollFeedback {

    fun message(context: Context, status: VoiceprintEnrollStatus?, speakerName: String?): String? {
        val outcome = status?.outcome ?: return null
        val resId = messageRes(outcome)
        // Only ENROLLED passes a format argument; a null or blank name falls back to the
        // unnamed-contact string.
        return if (outcome == VoiceprintEnrollOutcome.ENROLLED) {
            context.getString(resId, speakerName.takeUnless { it.isNullOrBlank() } ?: context.getString(R.string.voiceprint_unnamed_contact))
        } else {
            context.getString(resId)
        }
    }

    /**
     * This when expression has no else branch, so adding a new outcome constant breaks compilation
     * until it is mapped here.
     */
    internal fun messageRes(outcome: VoiceprintEnrollOutcome): Int = when (outcome) {
        VoiceprintEnrollOutcome.ENROLLED -> R.string.voiceprint_feedback_enrolled_fmt
        VoiceprintEnrollOutcome.REJECTED_MIXED_TRACK -> R.string.voiceprint_feedback_mixed_track
        VoiceprintEnrollOutcome.REJECTED_INSUFFICIENT_AUDIO -> R.string.voiceprint_feedback_insufficient_audio
        VoiceprintEnrollOutcome.REJECTED_OTHER -> R.string.voiceprint_feedback_not_used
    }
}
