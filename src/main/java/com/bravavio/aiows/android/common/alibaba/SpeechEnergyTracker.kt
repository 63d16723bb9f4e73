/*
 * Counts how many milliseconds of 16-bit PCM audio are loud enough to count as speech. Each update
 * computes the buffer's RMS with frameRms and, when it passes the threshold, adds the buffer's
 * duration to one shared counter. The counter is an AtomicLong, so update, speakingMsSinceReset
 * and reset may run on different threads without locking.
 */
package com.bravavio.aiows.android.common.alibaba

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt

class SpeechEnergyTracker(
    private val speechRmsThreshold: Double = DEFAULT_SPEECH_RMS_THRESHOLD,
    private val bytesPerMs: Int = DEFAULT_BYTES_PER_MS,
) {
    private val speakingMsAccumulated = AtomicLong(0L)

    fun update(
        buffer: ByteArray,
        len: Int,
    ) {
        if (bytesPerMs <= 0) return
        val rms = frameRms(buffer, len)
        if (rms > speechRmsThreshold) {
            // The duration is truncated by integer division. With 32 bytes per ms, a 640-byte
            // buffer adds 20 ms, and any buffer shorter than 32 bytes adds nothing.
            val ms = len / bytesPerMs
            if (ms > 0) speakingMsAccumulated.addAndGet(ms.toLong())
        }
    }

    fun speakingMsSinceReset(): Long = speakingMsAccumulated.get()

    fun reset() {
        speakingMsAccumulated.set(0L)
    }

    companion object {
        const val DEFAULT_SPEECH_RMS_THRESHOLD = 600.0
        const val DEFAULT_BYTES_PER_MS = 32

        /** RMS of 16-bit little-endian PCM samples in the first [len] bytes. */
        fun frameRms(
            buffer: ByteArray,
            len: Int,
        ): Double {
            val n = minOf(len, buffer.size)
            if (n < 2) return 0.0
            var sumSquares = 0.0
            var samples = 0
            var i = 0
            while (i + 1 < n) {
                val lo = buffer[i].toInt() and 0xFF
                val hi = buffer[i + 1].toInt()
                // The high byte keeps its sign and the low byte is masked, which gives a signed
                // sample. For example, the bytes 0x00, 0xFF give -256, and a trailing odd byte is
                // skipped.
                val sample = (hi shl 8) or lo
                val value = sample.toDouble()
                sumSquares += value * value
                samples++
                i += 2
            }
            return if (samples == 0) 0.0 else sqrt(sumSquares / samples)
        }
    }
}
