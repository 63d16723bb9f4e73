/*
 * Counts consecutive near-silent PCM frames and signals when silence has lasted past a threshold,
 * at most once per warning interval. Each update call counts as one frame of frameDurationMs, so
 * with the defaults a warning needs 3,000 silent 20 ms calls in a row. Any non-silent frame
 * restarts the count.
 */
package com.bravavio.aiows.android.common.alibaba

import java.util.concurrent.atomic.AtomicLong

class SilenceTracker(
    private val frameDurationMs: Int = 20,
    private val silentThresholdMs: Long = 60_000L,
    private val warnIntervalMs: Long = 120_000L,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    private val silentMsAccumulated = AtomicLong(0L)
    private val lastWarnAt = AtomicLong(0L)

    fun update(buffer: ByteArray, len: Int): Boolean {
        val isSilentFrame = isSilent(buffer, len)
        if (!isSilentFrame) {
            silentMsAccumulated.set(0L)
            return false
        }

        val newTotal = silentMsAccumulated.addAndGet(frameDurationMs.toLong())
        if (newTotal < silentThresholdMs) {
            return false
        }

        val now = nowProvider()
        val last = lastWarnAt.get()
        // A lastWarnAt of 0 means no warning has been given yet. The compare-and-set lets only one
        // caller claim a warning for a given previous timestamp. While the interval has not
        // passed, the count keeps growing and each call returns false.
        val shouldShow = (last == 0L || now - last >= warnIntervalMs) && lastWarnAt.compareAndSet(last, now)
        if (shouldShow) {
            // Clearing the count means the next warning also needs a fresh full threshold of
            // silence.
            silentMsAccumulated.set(0L)
        }
        return shouldShow
    }

    fun reset() {
        silentMsAccumulated.set(0L)
        lastWarnAt.set(0L)
    }

    private fun isSilent(buffer: ByteArray, len: Int): Boolean {
        // A zero or negative length counts as not silent, so it restarts the silence count.
        if (len <= 0) return false

        var zeroCount = 0
        for (index in 0 until len) {
            if (buffer[index].toInt() == 0) {
                zeroCount += 1
            }
        }
        // A frame is silent only when more than 95% of its bytes are zero.
        return zeroCount.toFloat() / len.toFloat() > 0.95f
    }

    fun currentSilentMs(): Long = silentMsAccumulated.get()
}
