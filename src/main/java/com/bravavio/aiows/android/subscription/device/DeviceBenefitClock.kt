/*
 * Projects a server timestamp forward with a local elapsed-millisecond counter: from parses the
 * server time through DeviceBenefitsPolicy.date and records the counter reading at receipt, and
 * date adds the later difference.
 */
package com.bravavio.aiows.android.subscription.device

import java.time.Duration
import java.time.OffsetDateTime

internal class DeviceBenefitClock private constructor(
  private val serverDate: OffsetDateTime,
  private val receivedElapsedMillis: Long
) {
  // Server time advanced by the elapsed time since the response was received.
  fun date(elapsedMillis: Long): OffsetDateTime? {
    return runCatching {
      // A reading earlier than receipt is clamped to zero, so the result never precedes the server
      // time; a date out of range yields null.
      serverDate.plus(Duration.ofMillis((elapsedMillis - receivedElapsedMillis).coerceAtLeast(0L)))
    }.getOrNull()
  }

  companion object {
    fun from(serverTime: String?, receivedElapsedMillis: Long): DeviceBenefitClock? {
      return DeviceBenefitsPolicy.date(serverTime)?.let {
        DeviceBenefitClock(it, receivedElapsedMillis)
      }
    }
  }
}
