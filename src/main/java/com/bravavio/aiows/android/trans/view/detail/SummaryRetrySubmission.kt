/*
 * Allows one summary retry request at a time and accepts the reply only if it matches the card.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.SummaryRetryResponse

class SummaryRetrySubmission {
    var submitting = false
        private set

    suspend fun submit(
        cardId: String,
        permitted: Boolean,
        current: () -> Boolean,
        request: suspend () -> SummaryRetryResponse,
    ): Boolean {
        // Refuses without calling request while a request is already running, when not permitted,
        // or when current() is false.
        if (submitting || !permitted || !current()) return false
        submitting = true
        return try {
            val response = request()
            // current() is checked again after suspending, so a reply that arrives late is
            // ignored.
            if (!current() || !response.success) return false
            val data = response.data ?: return false
            // Success needs the same cardId, no taskId, ingestOnly set, and status "pending" or
            // "completed".
            data.cardId == cardId && data.taskId == null && data.ingestOnly &&
                data.status in setOf("pending", "completed")
        } finally {
            submitting = false
        }
    }
}
