/*
 * Computes frame and byte rates from counts and elapsed milliseconds, clamping negative inputs to
 * zero.
 */
package com.bravavio.aiows.android.box.ota

data class OtaThroughputStats(
    val frames: Int,
    val bytes: Long,
    val durationMs: Long,
    val fpsMilli: Long,
    val bytesPerSecond: Long,
) {
    companion object {
        fun calculate(frames: Int, bytes: Long, durationMs: Long): OtaThroughputStats {
            // Dividing by at least 1 ms avoids division by zero, while the stored durationMs is
            // clamped only at 0. For example, 50 frames in 2000 ms gives fpsMilli 25000, which is
            // 25 fps.
            val safeDurationMs = durationMs.coerceAtLeast(1L)
            val safeFrames = frames.coerceAtLeast(0)
            val safeBytes = bytes.coerceAtLeast(0L)
            return OtaThroughputStats(
                frames = safeFrames,
                bytes = safeBytes,
                durationMs = durationMs.coerceAtLeast(0L),
                fpsMilli = safeFrames.toLong() * 1_000_000L / safeDurationMs,
                bytesPerSecond = safeBytes * 1_000L / safeDurationMs,
            )
        }
    }
}
