/*
 * Records the spoken reading from the microphone into one fixed cache file as mono 16 kHz AAC in
 * MPEG-4. It exposes elapsed time and a normalized input level while capturing. The recorder field
 * is non-null only between a successful start and the next stop, cancel or failed start, so
 * elapsedMs reads 0 outside that span.
 */
package com.bravavio.aiows.android.voiceprint

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File

internal class VoiceprintReadingRecorder(context: Context) {
    val outputFile = File(context.cacheDir, "voiceprint-reading.m4a")
    private var recorder: MediaRecorder? = null
    private var startedAtMs = 0L

    @Suppress("DEPRECATION")
    fun start(context: Context): Boolean {
        // Removes the previous take so a failed start cannot leave old audio looking like new
        // output.
        outputFile.delete()
        var next: MediaRecorder? = null
        return try {
            // API 31 and later take a Context; older versions use the deprecated no-arg
            // constructor, hence the suppression.
            next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioSamplingRate(SAMPLE_RATE_HZ)
            next.setAudioChannels(1)
            next.setAudioEncodingBitRate(BIT_RATE)
            next.setOutputFile(outputFile.absolutePath)
            next.prepare()
            next.start()
            recorder = next
            startedAtMs = System.currentTimeMillis()
            true
        } catch (error: Throwable) {
            Log.e(TAG, "start failed: $error")
            // The half-built instance is released here because it was never stored in recorder.
            runCatching { next?.release() }
            releaseQuietly(); false
        }
    }

    val elapsedMs: Long
        get() = if (recorder == null) 0L else System.currentTimeMillis() - startedAtMs

    /**
     * Peak amplitude since the last call over 32767; for example, 16384 gives about 0.5, clamped
     * to 0..1.
     */
    fun currentLevel(): Float = try {
        (recorder?.maxAmplitude ?: 0) / MAX_AMPLITUDE
    } catch (_: Throwable) {
        0f
    }.coerceIn(0f, 1f)

    fun stop(): Long {
        val duration = elapsedMs
        val stopped = try { recorder?.stop(); true } catch (error: Throwable) {
            Log.w(TAG, "stop failed: $error"); false
        }
        releaseQuietly()
        // A failed stop or an empty file returns 0 even after, say, 12 s of recording.
        return if (stopped && outputFile.exists() && outputFile.length() > 0L) duration else 0L
    }

    /**
     * Discards the take, deleting the file so a later stop cannot report it.
     */
    fun cancel() {
        runCatching { recorder?.stop() }
        releaseQuietly(); outputFile.delete()
    }

    private fun releaseQuietly() {
        runCatching { recorder?.release() }
        recorder = null
    }

    companion object {
        private const val TAG = "VoiceprintRecorder"
        private const val SAMPLE_RATE_HZ = 16_000
        private const val BIT_RATE = 48_000
        private const val MAX_AMPLITUDE = 32767f
    }
}
