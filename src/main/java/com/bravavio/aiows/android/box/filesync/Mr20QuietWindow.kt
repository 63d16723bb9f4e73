/*
 * Tracks a deadline windowMs after creation or the last restart on a monotonic millisecond clock;
 * remainingMs floors at 1 even once it has passed.
 */
package com.bravavio.aiows.android.box.filesync

class Mr20QuietWindow(
    private val windowMs: Long,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private var quietUntil = nowMs() + windowMs

    fun remainingMs(): Long =
        (quietUntil - nowMs()).coerceAtLeast(1L)

    fun restart() {
        quietUntil = nowMs() + windowMs
    }
}
