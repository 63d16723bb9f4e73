package com.bravavio.aiows.android.auth.otp

/**
 * Classified result of an OTP request failure.
 */
data class OtpError(
    val code: String,
    val field: String? = null,
    val message: String? = null,
)
