package com.bravavio.aiows.android.box.device

/**
 * Tracks the newest reconnect attempt; only that attempt may finish. The generation stays monotonic
 * so an older attempt can never finish a newer one.
 */
class BackgroundReconnectAttemptOwner {
    private var generation = 0L
    private var current: Long? = null

    fun begin(): Long {
        // The generation is never reset, even by retire, so attempt ids stay unique for the
        // lifetime of this instance.
        generation += 1
        current = generation
        return generation
    }

    /**
     * Drops the current attempt without resetting the generation.
     */
    fun retire() {
        // After retire, no id can finish until begin is called again.
        current = null
    }

    fun finish(attempt: Long): Boolean {
        // A stale or retired attempt returns false and leaves the newer attempt intact.
        if (current != attempt) return false
        current = null
        return true
    }
}
