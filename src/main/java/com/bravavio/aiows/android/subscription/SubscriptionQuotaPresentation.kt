/*
 * Maps a nullable subscription counter to one QuotaDisplay: Unavailable, Unlimited, UsedOnly or
 * Limited. Unlimited counters return before the negative-count check. If any newer field is set, a
 * strict path requires consistent reserved, baseLimit, totalLimit, resetAt, limit and grant
 * buckets and builds a breakdown. Otherwise only the legacy limit is used. The object holds no
 * state.
 */
package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewCounter
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewGrantBucket
import java.time.OffsetDateTime
import kotlin.math.roundToInt

object SubscriptionQuotaPresentation {

  fun of(
    counter: SubscriptionOverviewCounter?,
  ): QuotaDisplay {
    if (counter == null) return QuotaDisplay.Unavailable
    val used = counter.used
    // A negative used on an unlimited counter is dropped to null rather than rejecting the
    // counter.
    if (counter.unlimited) {
      return QuotaDisplay.Unlimited(
        used = used?.takeIf { it >= 0 },
      )
    }
    if (used == null || used < 0) return QuotaDisplay.Unavailable

    // Any negative count makes the whole counter unusable.
    if (
      listOf(
        counter.remaining,
        counter.limit,
        counter.reserved,
        counter.baseLimit,
        counter.totalLimit,
      ).any { it != null && it < 0 }
    ) {
      return QuotaDisplay.Unavailable
    }

    // The wrapper separates a valid bucket that grants nothing (source null) from a rejected
    // bucket (grantSource itself returns null).
    data class ParsedGrant(
      val source: QuotaGrantSource?,
    )

    fun grantSource(bucket: SubscriptionOverviewGrantBucket?): ParsedGrant? {
      bucket ?: return null
      val granted = bucket.granted?.takeIf { it >= 0 } ?: return null
      val used = bucket.used?.takeIf { it >= 0 } ?: return null
      val reserved = bucket.reserved?.takeIf { it >= 0 } ?: return null
      val revoked = bucket.revoked?.takeIf { it >= 0 } ?: return null
      val remaining = bucket.remaining?.takeIf { it >= 0 } ?: return null
      /**
       * addExact throws on Long overflow, which rejects the bucket; used 3, reserved 1, revoked 0
       * and remaining 6 sum to 10, which passes when granted is at least 10.
       */
      val accountedWithoutOverflow = try {
        Math.addExact(
          Math.addExact(used, reserved),
          Math.addExact(revoked, remaining),
        )
      } catch (e: Throwable) {
        return null
      }
      if (accountedWithoutOverflow > granted) return null
      /**
       * A zero grant yields no source and must carry no expiry.
       */
      if (granted == 0L) {
        if (bucket.expiresAt != null) return null
        return ParsedGrant(source = null)
      }
      val expiresAt = bucket.expiresAt?.takeIf { it.validIsoTime() } ?: return null
      return ParsedGrant(
        source = QuotaGrantSource(
          granted = granted,
          remaining = remaining,
          expiresAt = expiresAt,
        ),
      )
    }

    val remaining = counter.remaining
    // Setting any one of these selects the strict branch; newCustomerGrant alone does not.
    val hasNewContractField = listOf(
      counter.reserved,
      counter.baseLimit,
      counter.firstMonthGrant,
      counter.adminGrant,
      counter.totalLimit,
      counter.resetAt,
    ).any { it != null }

    // Without a remaining count only the used figure can be shown.
    if (remaining == null) {
      return QuotaDisplay.UsedOnly(
        used = used,
        needsRefresh = false,
      )
    }
    return if (hasNewContractField) {
      val reserved = counter.reserved?.takeIf { it >= 0 } ?: return QuotaDisplay.Unavailable
      val baseLimit = counter.baseLimit?.takeIf { it >= 0 } ?: return QuotaDisplay.Unavailable
      val totalLimit = counter.totalLimit?.takeIf { it >= 0 } ?: return QuotaDisplay.Unavailable
      val resetAt = counter.resetAt?.takeIf { it.validIsoTime() }
        ?: return QuotaDisplay.Unavailable
      val legacyLimit = counter.limit ?: return QuotaDisplay.Unavailable
      // The legacy limit must equal the base limit, and no component may exceed the total.
      if (
        legacyLimit != baseLimit ||
        totalLimit < baseLimit ||
        remaining > totalLimit ||
        reserved > totalLimit
      ) {
        QuotaDisplay.Unavailable
      } else {
        // grantSource returns null for a null bucket, so first-month and admin grants are both
        // required, while the new-customer bucket may be absent but must be valid if present.
        val first = grantSource(counter.firstMonthGrant) ?: return QuotaDisplay.Unavailable
        val admin = grantSource(counter.adminGrant) ?: return QuotaDisplay.Unavailable
        if (counter.newCustomerGrant != null && grantSource(counter.newCustomerGrant) == null) {
          return QuotaDisplay.Unavailable
        }
        val percentAvailable = totalLimit.takeIf { it > 0 }?.let { percentage(remaining, it) }
        QuotaDisplay.Limited(
          used = used,
          limit = totalLimit,
          remaining = remaining,
          remainingPercent = percentAvailable,
          breakdown = QuotaBreakdown(
            baseLimit = baseLimit,
            firstMonth = first.source,
            admin = admin.source,
            reserved = reserved,
            hasNewCustomerGift = (counter.newCustomerGrant?.granted ?: 0L) > 0,
          ),
        )
      }
    } else {
      val total = counter.limit ?: return QuotaDisplay.UsedOnly(
        used = used,
        needsRefresh = false,
      )
      if (total < 0) return QuotaDisplay.Unavailable
      // The percent appears only when the counts agree: total 100, used 30, remaining 70 gives 70,
      // but remaining 60 gives null while Limited is still returned.
      val percentAvailable = if (total <= 0 || used > total || remaining != total - used) {
        null
      } else {
        percentage(remaining, total)
      }
      QuotaDisplay.Limited(
        used = used,
        limit = total,
        remaining = remaining,
        remainingPercent = percentAvailable,
        breakdown = null,
      )
    }
  }

  /**
   * Rounds to the nearest whole percent: 1 of 300 becomes 0 and 2 of 3 becomes 67.
   */
  private fun percentage(remaining: Long, total: Long): Int {
    if (remaining == 0L || total == 0L) return 0
    if (remaining >= total) return 100

    // Both inputs are non-zero here; the rounded ratio is clamped to 0..100.
    return ((remaining * 100.0) / total)
      .roundToInt()
      .coerceIn(0, 100)
  }

  /**
   * True only when the string parses as an ISO date-time carrying an offset such as Z or +02:00.
   */
  private fun String.validIsoTime(): Boolean =
    runCatching { OffsetDateTime.parse(this) }.isSuccess
}
