/*
 * Keeps per-key throttling state for progress logging, with both maps guarded by synchronized
 * methods. For receive, the first call on a key stores a baseline and returns null. Later calls
 * return null until receiveIntervalMs has passed, then report the bytes since the baseline and a
 * bytes-per-second rate, and reset the baseline. For OSS, a record is emitted only when the 10%
 * bucket changes. Entries are removed only by a terminal call.
 */
package com.bravavio.aiows.android.common.log

/**
 * Throttles long-transfer progress records to throughput-window samples
 * and fixed 10% OSS buckets.
 */
class TransferProgressGate(
    private val receiveIntervalMs: Long = 10_000L
) {
    private data class ReceiveBaseline(val local: Long, val atMs: Long)

    private val receiveBaselineByKey = linkedMapOf<String, ReceiveBaseline>()
    private val ossBucketByKey = linkedMapOf<String, Int>()

    @Synchronized
    fun receiveSample(
        key: String,
        local: Long,
        nowMs: Long,
        terminal: Boolean = false
    ): ReceiveSample? {
        val current = local.coerceAtLeast(0L)
        val baseline = receiveBaselineByKey[key]
        if (terminal) {
            receiveBaselineByKey.remove(key)
            // A terminal call with no baseline still returns a zero sample, so the final record is
            // always produced.
            return baseline?.let { toSample(it, current, nowMs) } ?: ReceiveSample(0L, 0L)
        }
        if (baseline == null) {
            receiveBaselineByKey[key] = ReceiveBaseline(current, nowMs)
            return null
        }
        if (nowMs - baseline.atMs < receiveIntervalMs) return null

        receiveBaselineByKey[key] = ReceiveBaseline(current, nowMs)
        return toSample(baseline, current, nowMs)
    }

    private fun toSample(baseline: ReceiveBaseline, local: Long, nowMs: Long): ReceiveSample {
        val delta = (local - baseline.local).coerceAtLeast(0L)
        val elapsed = (nowMs - baseline.atMs).coerceAtLeast(1L)
        // For example, 5,000,000 bytes over 10,000 ms gives 5,000,000 × 1000 / 10,000 = 500,000
        // bytes per second.
        return ReceiveSample(delta, delta * 1000L / elapsed)
    }

    @Synchronized
    fun shouldEmitOss(
        key: String,
        uploaded: Long,
        total: Long,
        terminal: Boolean = false
    ): Boolean {
        if (terminal) {
            ossBucketByKey.remove(key)
            return true
        }
        val bucket = ossBucket(uploaded, total) ?: return false
        val previous = ossBucketByKey[key]
        // Only a repeat of the last emitted bucket is suppressed. A move back to a different
        // bucket emits again.
        if (previous != null && previous == bucket) return false

        ossBucketByKey[key] = bucket
        return true
    }

    /**
     * This is a pure function with no shared state. For example, 450 of 1000 gives 4.5, which
     * becomes bucket 4. Uploaded values are clamped to [0, total], so a complete upload yields 10.
     */
    fun ossBucket(uploaded: Long, total: Long): Int? {
        if (total <= 0) return null
        return ((uploaded.coerceIn(0L, total).toDouble() / total) * 10)
            .toInt()
            .coerceIn(0, 10)
    }

    data class ReceiveSample(val delta: Long, val rate: Long)
}
