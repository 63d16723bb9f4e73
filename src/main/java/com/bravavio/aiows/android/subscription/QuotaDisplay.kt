/*
 * Models the states a quota display can be in: a known limit with derived values, usage only,
 * unlimited, unavailable, or refresh required; Limited recomputes its derived values from its
 * fields on each read.
 */
package com.bravavio.aiows.android.subscription

sealed interface QuotaDisplay {
    /** Quota UI where the limit is known. */
    data class Limited(
        val used: Long,
        val limit: Long,
        val remaining: Long,
        val remainingPercent: Int?,
        val breakdown: QuotaBreakdown? = null,
    ) : QuotaDisplay {
        /**
         * The complement of remainingPercent, e.g. 30 remaining gives 70; null when
         * remainingPercent is null.
         */
        val occupiedPercent: Int?
            get() = remainingPercent?.let { 100 - it }

        val hasReliableCycleTotal: Boolean
            get() {
                // Example: used 40, limit 100 and remaining 60 match; remaining 80 would not.
                val balanceMatchesUsage = used <= limit && remaining == limit - used
                return breakdown != null || balanceMatchesUsage
            }

        /**
         * Clamped to 0..1, e.g. remaining 150 of limit 100 gives 1.0; null when the total is
         * unreliable or limit is not positive.
         */
        val remainingFraction: Double?
            get() = (remaining.toDouble() / limit)
                .coerceIn(0.0, 1.0)
                .takeIf { hasReliableCycleTotal && limit > 0L }
    }

    data class UsedOnly(
        val used: Long,
        /** Whether the subscription status should be refreshed before showing a limit. */
        val needsRefresh: Boolean = false,
    ) : QuotaDisplay

    data class Unlimited(val used: Long?) : QuotaDisplay
    data object Unavailable : QuotaDisplay
    data object RefreshRequired : QuotaDisplay
}
