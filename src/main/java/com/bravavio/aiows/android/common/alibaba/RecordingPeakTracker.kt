/*
 * Accumulates the captured byte count and the largest sample magnitude over chunks of 16-bit PCM.
 * framePeak scans one chunk, update folds it into the running peak, and capturedDurationMs
 * converts the byte count to milliseconds.
 */
package com.bravavio.aiows.android.common.alibaba

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks the peak absolute amplitude and the captured byte count of 16-bit PCM frames.
 */
class RecordingPeakTracker(
    private val bytesPerMs: Long = DEFAULT_BYTES_PER_MS,
) {
    private val peak = AtomicInteger(0)
    private val capturedBytes = AtomicLong(0L)

    fun update(data: ByteArray, len: Int = data.size) {
        val n = minOf(len, data.size)
        // len is capped at the array size, and a zero or negative length leaves both counters
        // untouched.
        if (n <= 0) return

        capturedBytes.addAndGet(n.toLong())
        val frame = framePeak(data, n)
        if (frame > peak.get()) {
            peak.set(frame)
        }
    }

    fun peakAmplitude(): Int = peak.get()

    fun capturedBytes(): Long = capturedBytes.get()

    /**
     * With the default rate, 64,000 bytes give 2,000 ms. A zero or negative rate yields 0 instead
     * of dividing by zero.
     */
    fun capturedDurationMs(): Long = if (bytesPerMs > 0L) {
        capturedBytes.get() / bytesPerMs
    } else {
        0L
    }

    companion object {
        // PCM 16 kHz mono 16-bit: 16,000 samples/sec * 2 bytes / 1,000 ms.
        const val DEFAULT_BYTES_PER_MS = 32L

        fun framePeak(buffer: ByteArray, len: Int): Int {
            val n = minOf(len, buffer.size)
            if (n < 2) return 0
            var peak = 0
            var i = 0
            while (i + 1 < n) {
                val lo = buffer[i].toInt() and 0xFF
                val hi = buffer[i + 1].toInt()
                // Samples are little-endian: the low byte is masked to 0..255 while the high byte
                // keeps its sign, so bytes 0x10, 0xFF give -240 and magnitude 240. An odd trailing
                // byte is ignored.
                val sample = (hi shl 8) or lo
                // -32768 has no positive 16-bit counterpart, so it is reported as 32767, keeping
                // every result within 0..32767.
                val abs = if (sample == Short.MIN_VALUE.toInt()) {
                    Short.MAX_VALUE.toInt()
                } else {
                    kotlin.math.abs(sample)
                }
                if (abs > peak) peak = abs
                i += 2
            }
            return peak
        }
    }
}
