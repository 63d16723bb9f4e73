package com.bravavio.aiows.android.box.filesync

// Invalidates the session whenever the stream could not be stopped and drained cleanly.
internal suspend fun confirmMr20StreamExit(
    stopAndDrain: suspend () -> Boolean,
    invalidateSession: suspend () -> Boolean,
): Boolean {
    val stopped = try {
        stopAndDrain()
    } catch (exception: Throwable) {
        invalidateSession()
        throw exception
    }
    if (!stopped) invalidateSession()
    return stopped
}

// Waits until no activity was seen for quietMs, giving up after maximumWaitMs or on failure.
internal suspend fun awaitMr20StoppedStreamQuiet(
    quietMs: Long,
    maximumWaitMs: Long,
    nowMs: () -> Long,
    receive: suspend (Long) -> Mr20StoppedStreamEvent?,
): Boolean {
    val startedMs = nowMs()
    var quietStartedMs = startedMs
    while (true) {
        val now = nowMs()
        // The quiet check runs before the deadline check, so a quiet window completing exactly at
        // the deadline still counts as success.
        if (now - quietStartedMs >= quietMs) return true
        if (now - startedMs >= maximumWaitMs) return false
        // The receive timeout ends at whichever comes first, quiet window or overall deadline;
        // e.g. quietMs 500, 200 quiet, maximumWaitMs 1000, 900 elapsed gives 100.
        val timeoutMs = minOf(
            quietMs - (now - quietStartedMs),
            maximumWaitMs - (now - startedMs),
        )
        when (receive(timeoutMs)) {
            // Activity restarts the quiet window from the time of receipt, not from when the wait
            // began.
            Mr20StoppedStreamEvent.ACTIVITY -> quietStartedMs = nowMs()
            Mr20StoppedStreamEvent.FAILED -> return false
            Mr20StoppedStreamEvent.IGNORED, null -> Unit
        }
    }
}
