package com.bravavio.aiows.android.box.filesync

class Mr20TimeRetryFloor {
    private var scope: String? = null
    private var attempts = 0
    private var until = 0L

    fun remaining(key: String, now: Long): Long {
        // Only the last failed key is tracked; any other key waits zero.
        if (scope != key) return 0L
        return (until - now).coerceAtLeast(0L)
    }

    // Each consecutive failure for the same key moves to the next, longer delay, capped at the last step.
    fun failed(key: String, now: Long) {
        // A different key restarts the backoff, so one key's failures never lengthen another key's
        // delay.
        if (scope != key) { attempts = 0 }
        scope = key
        attempts = (attempts + 1).coerceAtMost(5)
        until = Mr20TimeEvidence.add(now, longArrayOf(60_000L, 300_000L, 1_800_000L, 7_200_000L, 21_600_000L)[attempts - 1])
    }

    fun clear() { scope = null; attempts = 0; until = 0L }
}
