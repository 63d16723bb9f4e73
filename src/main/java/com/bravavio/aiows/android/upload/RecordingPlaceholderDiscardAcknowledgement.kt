/*
 * Decides whether a discard response confirms the discard of exactly the given card and recording
 * session.
 */
package com.bravavio.aiows.android.upload

internal object RecordingPlaceholderDiscardAcknowledgement {
    fun matches(response: RecordingPlaceholderDiscardResponse, cardId: String, sessionId: String): Boolean {
        // Blank ids never match, even if the response echoes the same blank values.
        if (cardId.isBlank() || sessionId.isBlank() || !response.success) return false
        val data = response.data ?: return false
        return data.discarded == true &&
            data.cardId == cardId &&
            data.recordingSessionId == sessionId
    }
}
