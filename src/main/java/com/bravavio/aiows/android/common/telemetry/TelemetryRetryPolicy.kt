package com.bravavio.aiows.android.common.telemetry

import retrofit2.HttpException

/**
 * Transport-failure classification. Only 4xx other than 401/408/429 are
 * permanent; everything else is treated as retryable.
 */
object TelemetryRetryPolicy {
  fun isPermanentReject(t: Throwable): Boolean {
    // Non-HTTP failures such as IO errors have no code and stay retryable.
    val code = (t as? HttpException)?.code() ?: return false
    // 401, 408 and 429 may succeed on a later attempt, so they are kept out of the permanent set.
    if (code == 401 || code == 408 || code == 429) return false
    return code in 400..499
  }
}
