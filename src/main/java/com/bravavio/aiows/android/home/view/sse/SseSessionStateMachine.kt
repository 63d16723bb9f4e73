package com.bravavio.aiows.android.home.view.sse

/**
 * Deterministic state machine for interrupted-async decisions.
 *
 * Inputs:   done (finalStatus), EventSourceListener.onClosed, onFailure
 * Outputs:  InterruptDecision + awaitingAsync flag
 */
class SseSessionStateMachine {

    companion object {
        const val FINAL_STATUS_ACCEPTED_ASYNC = "accepted_async"
    }

    /**
     * Set only by onAsyncExpected and cleared by completion, reset, or a completed/failed done.
     */
    var awaitingAsync: Boolean = false
        private set

    fun onAsyncExpected() {
        awaitingAsync = true
    }

    fun onAsyncCompletionArrived() {
        awaitingAsync = false
    }

    fun reset() {
        awaitingAsync = false
    }

    /**
     * Evaluate done.finalStatus to decide whether to keep the SSE alive.
     *
     * accepted_async → return true (keep SSE alive)
     * completed / failed → return false (clear awaiting)
     * null / unknown     → fall back to [awaitingAsync]
     */
    fun onDone(doneFinalStatus: String?): Boolean {
        return when (doneFinalStatus) {
            // Returns true without setting awaitingAsync; callers must call onAsyncExpected to
            // keep later close/failure events alive.
            FINAL_STATUS_ACCEPTED_ASYNC -> true
            "completed", "failed" -> {
                // A terminal status ends any pending async wait, so later close or failure is not
                // kept alive.
                awaitingAsync = false
                false
            }
            else -> awaitingAsync   // null / unknown states: keep the current value
        }
    }

    /**
     * Called when EventSourceListener.onClosed fires.
     * @return [InterruptDecision.KEEP_ALIVE_INTERRUPTED] if async pending, else [InterruptDecision.PLAIN_CANCEL]
     */
    fun onClosed(): InterruptDecision =
        if (awaitingAsync) InterruptDecision.KEEP_ALIVE_INTERRUPTED
        else InterruptDecision.PLAIN_CANCEL

    /**
     * Called when EventSourceListener.onFailure fires.
     * @return [InterruptDecision.KEEP_ALIVE_INTERRUPTED] if async pending, else [InterruptDecision.SEND_FAILURE]
     */
    fun onFailure(): InterruptDecision =
        if (awaitingAsync) InterruptDecision.KEEP_ALIVE_INTERRUPTED
        else InterruptDecision.SEND_FAILURE
}
