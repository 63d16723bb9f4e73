/*
 * Turns a string into a 64-character lowercase hex SHA-256 digest.
 */
package com.bravavio.aiows.android.common.telemetry

import java.security.MessageDigest

object TelemetryHash {
  /** Lowercase hex SHA-256 of the UTF-8 bytes of [input]. */
  fun sha256Hex(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    val hex = CharArray(digest.size * 2)
    val alphabet = "0123456789abcdef"
    for (i in digest.indices) {
      // Byte is signed, so masking maps -1 to 255, which splits into "ff" instead of a negative
      // index.
      val b = digest[i].toInt() and 0xFF
      hex[i * 2] = alphabet[b ushr 4]
      hex[i * 2 + 1] = alphabet[b and 0x0F]
    }
    return String(hex)
  }
}
