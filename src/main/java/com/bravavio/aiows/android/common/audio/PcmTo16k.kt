/*
 * Converts captured 16-bit or float PCM into mono little-endian 16-bit samples at 16 kHz, taking
 * one chosen channel and resampling it by linear interpolation. The sample before each buffer, the
 * next output position and the input frame count carry over between consume calls, so one instance
 * must receive one stream's buffers in order.
 */
package com.bravavio.aiows.android.common.audio

import android.media.AudioFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcmTo16k(
    val rate: Int,
    val channels: Int,
    val encoding: Int,
    private val channelIndex: Int = 0,
) {
    private var previous = 0f
    /**
     * Position of the next output sample, in input frames; it advances by rate/16000 per output,
     * e.g. by 3 at 48000 Hz.
     */
    private var nextOutput = 0.0
    var frames: Long = 0
        private set

    init {
        require(rate > 0)
        require(channels in 1..8)
        require(channelIndex in 0 until channels)
        require(encoding == AudioFormat.ENCODING_PCM_16BIT ||
            encoding == AudioFormat.ENCODING_PCM_FLOAT)
    }

    fun consume(raw: ByteBuffer): ByteArray {
        val input = raw.order(ByteOrder.LITTLE_ENDIAN)
        val sampleSize = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        // Every buffer must hold whole frames; a partial trailing frame fails here instead of
        // carrying over.
        check(input.remaining() % (channels * sampleSize) == 0)
        val output = ByteArrayOutputStream()
        // Keeps one channel per frame and linearly interpolates it to 16 kHz.
        while (input.remaining() >= channels * sampleSize) {
            var current = 0f
            repeat(channels) { channel ->
                val sample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) input.getFloat()
                    else input.getShort() / 32768f
                check(sample.isFinite())
                if (channel == channelIndex) current = sample
            }
            while (nextOutput <= frames) {
                // The output lies between input frames frames-1 and frames; at 8000 Hz, nextOutput
                // 0.5 gives fraction 0.5, the midpoint.
                val fraction = if (frames == 0L) 1.0 else nextOutput - (frames - 1.0)
                val value = if (frames == 0L) current.toDouble()
                    else previous + (current - previous) * fraction
                // Full-scale 1.0 maps to 32768 and is clamped to 32767.
                val pcm = (value * 32768).toInt().coerceIn(-32768, 32767)
                output.write(pcm.toInt() and 0xff)
                output.write(pcm ushr 8 and 0xff)
                nextOutput += rate.toDouble() / 16000.0
            }
            previous = current
            frames += 1
        }
        return output.toByteArray()
    }
}
