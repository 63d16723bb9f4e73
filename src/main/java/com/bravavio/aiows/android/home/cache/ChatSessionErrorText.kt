package com.bravavio.aiows.android.home.cache

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.home.cache.ChatConversationRepository.OpResult

/**
 * Maps a repo failure to a deterministic user message. Offline (no stable code)
 * gets an offline copy; a wire code maps when known, else a generic fallback.
 */
object ChatSessionErrorText {

    /**
     * The offline check comes first, so an offline failure gets the offline text whatever its code
     * is.
     */
    @StringRes
    fun of(failure: OpResult.Failure): Int = when {
        failure.offline -> R.string.chat_session_err_offline
        // Codes are matched exactly; any unknown or null code falls through to the generic text.
        failure.code == "chat/title-empty" -> R.string.chat_session_err_title_empty
        failure.code == "chat/title-too-long" -> R.string.chat_session_err_title_too_long
        failure.code == "chat/session-trashed" -> R.string.chat_session_err_trashed
        failure.code == "chat/session-not-trashed" -> R.string.chat_session_err_not_trashed
        failure.code == "chat/session-not-found" -> R.string.chat_session_err_not_found
        failure.code == "chat/session-expired" -> R.string.chat_session_err_expired
        else -> R.string.chat_session_err_generic
    }
}
