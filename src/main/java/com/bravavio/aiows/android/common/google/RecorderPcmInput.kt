/*
 * Source of raw PCM bytes that the recorder starts, reads, stops and releases.
 */
package com.bravavio.aiows.android.common.google

interface RecorderPcmInput {
  fun start()

  fun read(buffer: ByteArray): Int

  fun stop()

  fun release()
}
