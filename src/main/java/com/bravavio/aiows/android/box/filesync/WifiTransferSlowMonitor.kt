/*
 * Tracks one logical transfer at a time across repeated update calls. Samples that are not on real
 * Wi-Fi with VPN active, or have non-finite or complete progress, reset tracking. A new key, a
 * clock going backwards or falling progress re-baselines the transfer.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Detects a slow or stalled Wi-Fi transfer: after a 20-second startup grace window it reports true
 * when cumulative progress has not advanced for 15 s, or when the speed has stayed below 16 KiB/s
 * for 15 s.
 */
internal class WifiTransferSlowMonitor {
    private var key: String? = null
    private var startedAt: Long = 0
    private var lastAdvanceAt: Long = 0
    private var lastProgress: Float = -1f
    private var slowSince: Long? = null

    fun update(
        contextKey: String,
        nowMs: Long,
        actualWifi: Boolean,
        vpnActive: Boolean,
        progress: Float,
        speedBytesPerSec: Long,
    ): Boolean {
        val samplingQualified = actualWifi && vpnActive &&
            progress.isFinite() && progress < 1f
        if (!samplingQualified) {
            reset()
            return false
        }
        // Any of these starts a fresh transfer, so stale timers never carry over. After reset, key
        // is null and always differs from the non-null contextKey.
        val changedLogicalTransfer = key != contextKey || nowMs < startedAt || progress < lastProgress
        if (changedLogicalTransfer) {
            key = contextKey
            startedAt = nowMs
            lastAdvanceAt = nowMs
            lastProgress = progress
            // A negative speed, read as unknown, never starts the slow timer.
            slowSince = if (speedBytesPerSec in 0 until MIN_BYTES_PER_SECOND) nowMs else null
            return false
        }
        if (progress > lastProgress) {
            lastAdvanceAt = nowMs
            lastProgress = progress
            // An advance at a slow speed keeps the running slow timer.
            if (speedBytesPerSec >= MIN_BYTES_PER_SECOND) slowSince = null
        }
        if (speedBytesPerSec >= 0 && speedBytesPerSec < MIN_BYTES_PER_SECOND && slowSince == null) {
            slowSince = nowMs
        }
        // Example: started at 0, last advance at 4_000, now 20_000: the grace window has passed,
        // and 16_000 ms without progress exceeds the 15_000 ms window, so the result is true.
        return nowMs - startedAt >= STARTUP_GRACE_MS && (
            nowMs - lastAdvanceAt >= SLOW_WINDOW_MS ||
                slowSince?.let { nowMs - it >= SLOW_WINDOW_MS } == true
        )
    }

    /**
     * Clearing key alone is enough to force the next qualifying sample to re-baseline the other
     * fields.
     */
    fun reset() {
        key = null
        slowSince = null
    }

    private companion object {
        const val MIN_BYTES_PER_SECOND: Long = 16_384
        const val SLOW_WINDOW_MS: Long = 15_000
        const val STARTUP_GRACE_MS: Long = 20_000
    }
}
