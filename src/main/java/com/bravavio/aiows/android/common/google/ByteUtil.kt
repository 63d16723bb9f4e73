package com.bravavio.aiows.android.common.google

import android.util.Base64

internal object ByteUtil {
  /** Little-endian 16-bit PCM bytes as samples; an odd last byte is dropped. */
  fun byteArrayToShortArray(bytes: ByteArray): ShortArray {
    val samples = ShortArray(bytes.size / 2)
    for (i in samples.indices) {
      samples[i] = ((bytes[i * 2 + 1].toInt() shl 8) or (bytes[i * 2].toInt() and 0xff)).toShort()
    }
    return samples
  }

  /** The audio file's bytes in Base64 without line breaks, as the speech API takes them. */
  fun audioBytesToBase64String(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
