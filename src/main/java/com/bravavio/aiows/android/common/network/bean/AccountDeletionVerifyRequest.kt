package com.bravavio.aiows.android.common.network.bean

/** The code the user received to confirm account deletion. */
data class AccountDeletionVerifyRequest(
    val code: String,
)
