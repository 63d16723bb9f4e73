package com.bravavio.aiows.android.auth

/** One generation-scoped session-expiry notice. */
data class SessionExpiryNotice(
    val generation: Long,
    val ownerFingerprint: String,
)
