/*
 * Builds a 44-byte little-endian RIFF/WAVE header for 16-bit PCM and writes it at offset 0 of an
 * open file, overwriting the placeholder bytes there.
 */
package com.bravavio.aiows.android.trans.export

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

internal object WavHeaderWriter {
    fun write(output: RandomAccessFile, pcmBytes: Long, sampleRate: Int, channels: Int) {
        // The RIFF size field holds 36 plus the data length and must fit in an unsigned 32-bit
        // value; `toInt` keeps the low 32 bits, so sizes above 2^31 are stored as their unsigned
        // bit pattern.
        require(pcmBytes <= 0xFFFFFFFFL - 36L) { "Audio is too large for WAV" }
        val bitsPerSample = 16
        // For example, 44100 Hz stereo gives 44100 × 2 × 16 / 8 = 176400 bytes per second and a
        // block alignment of 4.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt((36 + pcmBytes).toInt())
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            // The fmt chunk is 16 bytes long, and format tag 1 marks uncompressed PCM.
            putInt(16)
            putShort(1)
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(byteRate)
            putShort(blockAlign.toShort())
            putShort(bitsPerSample.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcmBytes.toInt())
        }.array()
        output.seek(0)
        output.write(header)
    }
}
