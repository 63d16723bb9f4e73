package com.bravavio.aiows.android.trans

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The phone's media recorder, which under Robolectric writes no file: while it runs it records the microphone
 * (an AudioRecord, which [ToneMicrophone] feeds at its own pace) into its output file, so that stop() leaves a take
 * as long as the time recorded. Whatever format and encoder the app asks for, it writes a plain encoding of its
 * own: 8-bit PCM WAV, 16 kHz mono, 16 000 bytes a second (as the backend stand-in reads an audio's length).
 * Its maximum amplitude is the loudest sample since the last asked.
 */
@Implements(MediaRecorder::class)
class ToneMediaRecorder : ShadowMediaRecorder() {

    @Volatile private var running = false
    @Volatile private var peak = 0
    private var take: Thread? = null

    @Implementation
    override fun start() {
        super.start()
        val path = outputPath ?: return
        running = true
        take = thread(name = "media-recorder") {
            val size = 3_200
            val mic = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            mic.startRecording()
            RandomAccessFile(path, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(HEADER))
                val samples = ByteArray(size)
                while (running) {
                    val read = mic.read(samples, 0, size)
                    if (read <= 0) break
                    out.write(ByteArray(read / 2) { i ->
                        val sample = (samples[2 * i].toInt() and 0xff) or (samples[2 * i + 1].toInt() shl 8)
                        if (Math.abs(sample) > peak) peak = Math.abs(sample)
                        ((sample shr 8) + 128).toByte()
                    })
                }
                val data = (out.length() - HEADER).toInt()
                out.seek(0)
                out.write(ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
                    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
                    .put("data".toByteArray()).putInt(data).array())
            }
            mic.stop()
            mic.release()
        }
    }

    @Implementation
    override fun stop() {
        finish()
        super.stop()
    }

    @Implementation
    override fun release() {
        finish()
        super.release()
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = peak.also { peak = 0 }

    /** Ends the take running, if one is, with its file written out. */
    private fun finish() {
        running = false
        take?.join()
        take = null
    }

    private companion object {
        const val RATE = 16_000
        const val HEADER = 44
    }
}
