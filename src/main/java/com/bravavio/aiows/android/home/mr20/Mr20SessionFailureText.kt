/*
 * Turns a failure reason into a message resource by first normalising it with
 * HomeAudioTranscriptionStatus.reasonCode. Two codes have their own messages, and every other code
 * falls back to the assembly-failed message.
 */
package com.bravavio.aiows.android.home.mr20

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus

/** Maps a session failure reason code onto its message resource. */
object Mr20SessionFailureText {
    @StringRes
    fun resource(reason: String?): Int =
        when (HomeAudioTranscriptionStatus.reasonCode(reason)) {
            "SESSION_TOO_LONG" -> R.string.mr20_session_too_long
            "SESSION_PROVIDER_UNSUPPORTED" -> R.string.mr20_session_provider_unsupported
            else -> R.string.mr20_session_assembly_failed
        }
}
