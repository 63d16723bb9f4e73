package com.bravavio.aiows.android.home.view

/** Tracks one pending entry attempt and decides which recording source to use. */
class DualRecordingEntry {
    data class Attempt(val id: Long, val deadlineMs: Long)

    enum class Decision {
        DEVICE_START,
        DEVICE_EXISTING,
        DEVICE_UNAVAILABLE,
        PHONE,
        CANCEL,
    }

    private var generation = 0L
    var pending: Attempt? = null
        private set

    fun begin(nowMs: Long): Attempt {
        // Pre-increment makes the first id 1; a shown deadline is start plus 3000 ms, e.g. 10000
        // gives 13000.
        val attempt = Attempt(++generation, nowMs + CONFIRMATION_TIMEOUT_MS)
        pending = attempt
        return attempt
    }

    /**
     * Returns null when nothing is pending or the id is stale, so late callbacks from an older
     * attempt are dropped.
     */
    fun resolve(id: Long, decision: Decision): Decision? {
        val current = pending ?: return null
        if (current.id != id) return null
        pending = null
        return decision
    }

    fun observe(
        id: Long,
        nowMs: Long,
        connected: Boolean,
        confirmedRecording: Boolean?,
        waitedForCatalog: Boolean = false,
    ): Decision? {
        // Only the current attempt is judged; any other id yields null with no side effect.
        val current = pending?.takeIf { it.id == id } ?: return null
        return when {
            // Disconnected past the deadline: fall back to the phone unless the catalog wait
            // was already used.
            !connected && nowMs >= current.deadlineMs -> {
                if (waitedForCatalog) Decision.DEVICE_UNAVAILABLE else Decision.PHONE
            }
            // With the catalog wait, a connected attempt started at 10000 gives up at 16000
            // instead of 13000.
            nowMs >= current.deadlineMs + if (waitedForCatalog) CATALOG_WAIT_MS else 0L ->
                Decision.DEVICE_UNAVAILABLE
            // Existing and start decisions apply only before the deadline, since the timeout
            // checks come first.
            connected && confirmedRecording == true -> Decision.DEVICE_EXISTING
            // Connected and confirmed not recording: start on the device.
            connected && confirmedRecording == false -> Decision.DEVICE_START
            else -> null
        }.also { decision ->
            if (decision != null) resolve(id, decision)
        }
    }

    fun cancel() {
        pending = null
        // Bumping the generation without a new attempt means the next begin skips an id.
        generation++
    }

    private companion object {
        const val CONFIRMATION_TIMEOUT_MS = 3_000L

        // Extra time allowed past the deadline when the caller waited for the device catalog.
        const val CATALOG_WAIT_MS = 3_000L
    }
}
