package com.bravavio.aiows.android.common.network.bean

/** Asks for a sign-in code by email. */
data class OtpStartRequest(
    val email: String,
)
