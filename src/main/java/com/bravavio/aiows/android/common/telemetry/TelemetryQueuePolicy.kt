package com.bravavio.aiows.android.common.telemetry

import java.time.Instant

object TelemetryQueuePolicy {
  const val MAX_EVENTS = 1_000
  const val MAX_BYTES = 1_048_576
  const val MAX_ATTEMPTS = 8
  /**
   * Seven days: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, kept Long to avoid Int overflow.
   */
  const val TTL_MS = 7 * 24 * 60 * 60 * 1_000L

  /**
   * Null events, unparseable [TelemetryEvent.clientTs], future timestamps and
   * entries older than [TTL_MS] are all treated as expired.
   */
  fun expired(event: TelemetryEvent?, now: Long): Boolean {
    if (event == null) return true
    // clientTs must be ISO-8601 with a zone, such as "2024-01-01T00:00:00Z"; anything
    // Instant.parse rejects counts as expired.
    val eventMs = runCatching { Instant.parse(event.clientTs).toEpochMilli() }
      .getOrElse { return true }
    val age = now - eventMs
    // An age of exactly TTL_MS is still kept; only strictly older entries expire.
    return age < 0 || age > TTL_MS
  }
}
