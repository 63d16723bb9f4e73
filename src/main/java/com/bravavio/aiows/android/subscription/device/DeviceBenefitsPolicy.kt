/*
 * Checks device-benefit responses and turns each item's raw status into a display state. valid
 * gates whole responses, and the repository fails any response that does not pass it. activeFor
 * and displayState compare startsAt and expiresAt against a "now" timestamp. date is the shared
 * parser they all use, turning missing or malformed offset timestamps into null.
 */
package com.bravavio.aiows.android.subscription.device

import com.bravavio.aiows.android.common.network.bean.DeviceBenefit
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsResponse
import java.time.OffsetDateTime

internal object DeviceBenefitsPolicy {
  enum class DisplayState {
    ACTIVE,
    ELIGIBLE,
    PENDING,
    UNBOUND,
    EXPIRED,
    REVOKED,
    UNREGISTERED,
    UNAVAILABLE
  }

  /**
   * These are the accepted raw status strings. Any other value fails validItem, and displayState
   * maps it to UNAVAILABLE.
   */
  val states = setOf(
    "none", "eligible", "pending", "active", "unbound", "expired", "revoked"
  )

  fun valid(data: DeviceBenefitsResponse): Boolean {
    val items = data.items ?: return false
    // One failing item rejects the whole response, while an empty items list passes.
    return date(data.serverTime) != null &&
      data.effectivePlan in setOf("free", "pro", "max") &&
      data.paidPlan in setOf("free", "pro", "max") &&
      data.hasMore != null &&
      items.size <= 100 &&
      items.all(::validItem)
  }

  private fun validItem(item: DeviceBenefit): Boolean {
    val status = item.status ?: return false
    val deviceType = item.deviceType ?: return false
    val source = item.source
    if (
      status !in states ||
      deviceType !in setOf(1, 3) ||
      (source != null && source !in setOf("purchase", "influencer", "admin")) ||
      item.remainingSeconds == null ||
      item.remainingSeconds < 0L ||
      item.transferable == null
    ) {
      return false
    }
    // Only active items must carry a positive deviceId, a non-blank benefitId and parseable start
    // and expiry dates; other statuses may omit them.
    if (
      status == "active" &&
      (
        (item.deviceId ?: 0) <= 0 ||
          item.benefitId.isNullOrBlank() ||
          date(item.startsAt) == null ||
          date(item.expiresAt) == null
      )
    ) {
      return false
    }
    return true
  }

  fun activeFor(data: DeviceBenefitsResponse, deviceId: Int): Boolean {
    // The device is checked against the response's own server time. A start exactly at now counts
    // as started, and an expiry exactly at now counts as ended.
    val now = date(data.serverTime) ?: return false
    return valid(data) && data.items.orEmpty().any { item ->
      item.deviceId == deviceId &&
        item.status == "active" &&
        date(item.startsAt)?.let { !it.isAfter(now) } == true &&
        date(item.expiresAt)?.isAfter(now) == true
    }
  }

  fun displayState(item: DeviceBenefit, now: OffsetDateTime?): DisplayState {
    return when (item.status) {
      "active" -> {
        val starts = date(item.startsAt)
        val expires = date(item.expiresAt)
        if (now == null || starts == null || expires == null) {
          DisplayState.UNAVAILABLE
        } else if (!expires.isAfter(now)) {
          DisplayState.EXPIRED
        } else if (starts.isAfter(now)) {
          DisplayState.PENDING
        } else {
          DisplayState.ACTIVE
        }
      }
      "eligible" -> DisplayState.ELIGIBLE
      "pending" -> DisplayState.PENDING
      "unbound" -> DisplayState.UNBOUND
      "expired" -> DisplayState.EXPIRED
      "revoked" -> DisplayState.REVOKED
      "none" -> DisplayState.UNREGISTERED
      else -> DisplayState.UNAVAILABLE
    }
  }

  fun mayActivate(item: DeviceBenefit): Boolean {
    // A missing deviceId counts as 0 and so fails.
    return (item.deviceId ?: 0) > 0 &&
      item.deviceType in setOf(1, 3) &&
      item.status in setOf("eligible", "pending")
  }

  fun date(value: String?): OffsetDateTime? {
    if (value == null) return null
    return runCatching { OffsetDateTime.parse(value) }.getOrNull()
  }
}
