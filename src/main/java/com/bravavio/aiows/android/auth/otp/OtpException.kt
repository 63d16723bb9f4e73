package com.bravavio.aiows.android.auth.otp

/**
 * Typed OTP failure. The concrete [otpError] always carries a backend `code`
 * (or mapped `client/...` code).
 */
class OtpException(
    val otpError: OtpError,
    cause: Throwable? = null,
) : Exception(otpError.message, cause)
