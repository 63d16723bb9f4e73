/*
 * Turns each 16-bit little-endian PCM chunk into a root-mean-square level, scaled by 4 and clamped
 * to 0..1, and stores it with its capture time. Readers see that level only while it is active, at
 * most 300 ms old and not from the future.
 */
package com.bravavio.aiows.android.common.audio

import kotlin.math.sqrt

/** Lock-free producer/reader pair for the live recording indicator. */
class RecordingInputMeter {
    private data class Sample(val level: Float, val atMs: Long)

    /**
     * Level and time live in one immutable object, so a reader never pairs values from different
     * chunks.
     */
    @Volatile private var sample: Sample? = null

    fun consumePcm16(data: ByteArray, capturedAtMs: Long) {
        // An odd trailing byte is ignored.
        val count = data.size / 2
        if (count == 0) return
        var sum = 0.0
        repeat(count) { i ->
            val low = data[i * 2].toInt() and 0xff
            val high = data[i * 2 + 1].toInt()
            val sample = ((high shl 8) or low).toShort() / 32768.0
            sum += sample * sample
        }
        // An RMS of 0.1 shows as 0.4; any RMS of 0.25 or more shows as 1.
        val level = (sqrt(sum / count) * 4.0).toFloat().coerceIn(0f, 1f)
        sample = Sample(level, capturedAtMs)
    }

    fun levelAt(nowMs: Long, active: Boolean = true): Float {
        val current = sample ?: return 0f
        return if (active && nowMs >= current.atMs && nowMs - current.atMs <= 300) {
            current.level
        } else 0f
    }
}
