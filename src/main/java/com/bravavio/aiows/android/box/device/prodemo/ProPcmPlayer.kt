package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Plays the device's live 16-bit mono PCM from a [ProPcmBuffer] lease on the phone. Counters are
 * per audio epoch: played milliseconds, underruns, and whether output was measured at all.
 * [onFailure] runs on the main thread when playback cannot continue.
 */
internal class ProPcmPlayer(
    app: Application,
    private val valid: () -> Boolean,
    private val onFailure: (String) -> Unit,
) {
    val playedMs = AtomicLong()
    val underruns = AtomicLong()
    val measured = AtomicBoolean()
    private val inputFinished = AtomicBoolean()
    private val main = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null
    private var worker: Thread? = null
    @Volatile private var writtenFrames = 0L

    /** Starts draining [lease] of [buffer] into a new track. */
    @Synchronized
    fun play(buffer: ProPcmBuffer, lease: ProPcmBuffer.Lease) {
        stop()
        inputFinished.set(false)
        writtenFrames = 0L
        playedMs.set(0L)
        underruns.set(0L)
        measured.set(false)
        val minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val next = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(minimum, 6_400))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (error: Exception) {
            main.post { onFailure("手机音频输出不可用") }
            return
        }
        track = next
        next.play()
        worker = Thread {
            try {
                while (!Thread.currentThread().isInterrupted && valid() && buffer.isCurrent(lease)) {
                    val pcm = buffer.drain(lease, 3_200)
                    if (pcm == null) {
                        if (inputFinished.get()) break
                        Thread.sleep(20)
                    } else {
                        next.write(pcm, 0, pcm.size)
                        writtenFrames += pcm.size / 2
                        measured.set(true)
                    }
                    update(next)
                }
                update(next)
            } catch (_: InterruptedException) {
            } catch (error: Exception) {
                main.post { onFailure("手机音频播放中断") }
            }
        }.also { it.start() }
    }

    private fun update(track: AudioTrack) {
        playedMs.set(track.playbackHeadPosition.toLong() * 1_000L / SAMPLE_RATE)
        underruns.set(track.underrunCount.toLong())
    }

    /** No more input arrives for this epoch; playback continues until the buffer is empty. */
    fun finishInput() = inputFinished.set(true)

    /** Whether everything of [lease] was handed to the track and played out. */
    fun isDrained(buffer: ProPcmBuffer, lease: ProPcmBuffer.Lease): Boolean {
        val queued = buffer.stats(lease)?.queuedBytes ?: return true
        val current = track ?: return true
        return queued == 0 && current.playbackHeadPosition.toLong() >= writtenFrames
    }

    @Synchronized
    fun stop() {
        worker?.interrupt()
        worker?.join()
        worker = null
        track?.let { runCatching { it.pause(); it.flush(); it.release() } }
        track = null
    }

    fun close() = stop()

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
