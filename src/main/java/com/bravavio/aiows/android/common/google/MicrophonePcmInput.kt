package com.bravavio.aiows.android.common.google

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The phone microphone as a [RecorderPcmInput]: 16 kHz mono 16-bit PCM, as OpusRecorderTask
 * frames it (640 bytes = 20 ms). Created on start; the caller holds RECORD_AUDIO (PhoneRecorder
 * checks it).
 */
internal class MicrophonePcmInput : RecorderPcmInput {
  private var record: AudioRecord? = null

  @SuppressLint("MissingPermission")
  override fun start() {
    val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val created = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      maxOf(minBuffer, 640 * 4),
    )
    record = created
    check(created.state == AudioRecord.STATE_INITIALIZED) { "Microphone not available" }
    created.startRecording()
  }

  override fun read(buffer: ByteArray): Int = record?.read(buffer, 0, buffer.size) ?: -1

  override fun stop() {
    record?.takeIf { it.recordingState == AudioRecord.RECORDSTATE_RECORDING }?.stop()
  }

  override fun release() {
    record?.release()
    record = null
  }

  private companion object {
    const val SAMPLE_RATE = 16000
  }
}
