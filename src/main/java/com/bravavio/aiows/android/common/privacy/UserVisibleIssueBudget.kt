package com.bravavio.aiows.android.common.privacy

internal object UserVisibleIssueBudget {
    const val WINDOW_MS = 24L * 60L * 60L * 1000L
    const val LIMIT = 20
    const val COOLDOWN_MS = 10L * 60L * 1000L

    /** False when time went backwards, the window's limit is used up, or the cooldown since the previous report has not passed. */
    fun allows(now: Long, windowStart: Long, count: Int, previous: Long?): Boolean =
        now >= windowStart &&
            (previous == null || now >= previous) &&
            (now - windowStart >= WINDOW_MS || count < LIMIT) &&
            (previous == null || now - previous >= COOLDOWN_MS)
}
