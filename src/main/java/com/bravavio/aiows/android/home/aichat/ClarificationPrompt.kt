/*
 * Guards a clarification's selection. beginSelection moves AVAILABLE to SENDING, markFailed
 * returns SENDING to AVAILABLE so the user can retry, and markConsumed ends the prompt from any
 * state.
 */
package com.bravavio.aiows.android.home.aichat

/** A clarification prompt attached to an assistant message, with its local selection state. */
data class ClarificationPrompt(
    val assistantMessageId: String,
    val clarificationId: String,
    val choices: List<ClarificationChoice>,
    var state: ClarificationState = ClarificationState.AVAILABLE
) {
    val isClickable: Boolean
        get() = state == ClarificationState.AVAILABLE

    /**
     * Returns false and changes nothing unless the state is AVAILABLE, so a second tap while the
     * first is sending is refused.
     */
    fun beginSelection(): Boolean {
        if (state != ClarificationState.AVAILABLE) return false
        state = ClarificationState.SENDING
        return true
    }

    fun markFailed() {
        if (state == ClarificationState.SENDING) state = ClarificationState.AVAILABLE
    }

    fun markConsumed() {
        state = ClarificationState.CONSUMED
    }
}
