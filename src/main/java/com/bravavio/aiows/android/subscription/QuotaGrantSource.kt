/*
 * Holds one grant's granted amount, remaining balance and expiry string.
 */
package com.bravavio.aiows.android.subscription

data class QuotaGrantSource(
    val granted: Long,
    val remaining: Long,
    val expiresAt: String,
)
