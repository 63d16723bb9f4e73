package com.bravavio.aiows.android.auth

/** Identity captured before protected work starts. */
data class AccountEpochToken(
    val generation: Long,
    val ownerFingerprint: String,
)
