package com.bravavio.aiows.android.home.view.sse

/**
 * Outcome of an SSE close or failure event.
 */
enum class InterruptDecision {
    /** An async completion is still awaited; keep the session alive. */
    KEEP_ALIVE_INTERRUPTED,
    /** No async pending; plain cancel on close. */
    PLAIN_CANCEL,
    /** No async pending; the stream failed. */
    SEND_FAILURE
}
