/*
 * Shows a card's server status of 4 or more as processing (3) until a per-card deadline, set when
 * a bind retry begins, has passed. All methods lock the instance, and a deadline ends on clear,
 * once it has expired, or when the status drops below 4.
 */
package com.bravavio.aiows.android.home.data

internal class BindRetryFailureGrace(
    private val durationMs: Long = 60_000L,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val deadlines = mutableMapOf<String, Long>()

    @Synchronized
    fun begin(cardId: String) { deadlines[cardId] = nowMs() + durationMs }

    @Synchronized
    fun clear(cardId: String) { deadlines.remove(cardId) }

    @Synchronized
    fun visibleStatus(cardId: String, serverStatus: Int): Int {
        val deadline = deadlines[cardId] ?: return serverStatus
        // Example: begin at 0 with the default 60000 ms; status 5 at 30000 shows 3, while at 60000
        // it shows 5 and the deadline is dropped.
        if (serverStatus < 4) {
            deadlines.remove(cardId)
            return serverStatus
        }
        if (nowMs() >= deadline) {
            deadlines.remove(cardId)
            return serverStatus
        }
        return PROCESSING_STATUS
    }

    companion object {
        const val PROCESSING_STATUS = 3
    }
}
