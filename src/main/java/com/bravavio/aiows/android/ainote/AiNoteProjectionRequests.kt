/*
 * Tracks a single request id through retry, acknowledgement and reset. Callers get an id from
 * ensureId or retry, confirm it with acknowledge, and reset with clear or satisfyReady.
 */
package com.bravavio.aiows.android.ainote

import java.util.UUID

class AiNoteProjectionRequests(
    private val makeId: () -> String = { UUID.randomUUID().toString() },
) {
    var requestId: String? = null
        private set
    var retryRequested = false
        private set
    private var acknowledged = false

    // Null until acknowledged, so queries never use an unconfirmed id.
    val queryRequestId: String?
        get() = requestId.takeIf { acknowledged }

    fun retry() {
        // Repeated retries keep the first new id until acknowledge or clear.
        if (retryRequested) return
        requestId = makeId()
        retryRequested = true
        acknowledged = false
    }

    fun ensureId(): String = requestId ?: makeId().also { requestId = it }

    // A pending retry prepares again for none, stale, failed or ready; otherwise only status none
    // without a transport failure.
    fun shouldPrepare(status: String, transportFailed: Boolean): Boolean =
        if (retryRequested) setOf("none", "stale", "failed", "ready").contains(status)
        else !transportFailed && status == "none"

    fun acknowledge(id: String): Boolean {
        if (requestId != id) return false
        acknowledged = true
        retryRequested = false
        return true
    }

    fun satisfyReady() {
        if (retryRequested) clear()
    }

    fun clear() {
        requestId = null
        retryRequested = false
        acknowledged = false
    }
}
