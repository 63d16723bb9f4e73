/*
 * Turns a little-endian 16-bit PCM byte stream into float windows of contextSamples carried-over
 * values plus newSamples fresh samples. feed emits each full window, then slides its tail in as
 * the next window's context. An odd trailing byte waits for the next call, and finish zero-pads a
 * partial window.
 */
package com.bravavio.aiows.android.common.alibaba

internal class PcmWindower(
    private val newSamples: Int = SILERO_16K_NEW_SAMPLES,
    private val contextSamples: Int = CONTEXT_SAMPLES,
) {
    val windowSize: Int
        get() = contextSamples + newSamples

    // Initialized to zero so the first window's left-context is deterministic silence.
    private val window = FloatArray(windowSize)

    private var filled = 0
    private var pendingLowByte = NO_PENDING

    fun feed(pcm: ByteArray, len: Int, onWindow: (FloatArray) -> Unit) {
        var offset = 0
        val end = minOf(len, pcm.size)
        while (offset < end) {
            val sample = if (pendingLowByte != NO_PENDING) {
                val low = pendingLowByte
                pendingLowByte = NO_PENDING
                val high = pcm[offset].toInt() and BYTE_MASK
                offset += 1
                (high shl 8) or low
            } else {
                // Only one byte is left, so keep it as the low half of the first sample of the
                // next call.
                if (offset + 1 >= end) {
                    pendingLowByte = pcm[offset].toInt() and BYTE_MASK
                    return
                }
                val low = pcm[offset].toInt() and BYTE_MASK
                val high = pcm[offset + 1].toInt() and BYTE_MASK
                offset += 2
                (high shl 8) or low
            }

            // Example: bytes 0x00 0x80 give 0x8000, which toShort sign-extends to -32768, so the
            // stored value is -1.0f.
            window[contextSamples + filled] = sample.toShort().toFloat() / PCM16_SCALE
            filled += 1
            if (filled == newSamples) {
                filled = 0
                onWindow(window)
                // The callback gets this live array, which this copy then overwrites, so it must
                // finish using the array before returning.
                System.arraycopy(window, windowSize - contextSamples, window, 0, contextSamples)
            }
        }
    }

    fun finish(onWindow: (FloatArray) -> Unit) {
        check(pendingLowByte == NO_PENDING) { "Incomplete PCM sample" }
        if (filled == 0) return

        // Clears stale samples past the new ones, so the emitted window stays full size.
        java.util.Arrays.fill(window, contextSamples + filled, windowSize, 0.0f)
        onWindow(window)
        filled = 0
    }

    companion object {
        private const val NO_PENDING = -1
        private const val BYTE_MASK = 0xFF
        private const val PCM16_SCALE = 32768.0f

        const val CONTEXT_SAMPLES = 64
        const val SILERO_16K_NEW_SAMPLES = 512
        const val SILERO_16K_WINDOW_MS = 32L
    }
}
