package com.bravavio.aiows.android.auth.google

/** Typed failure carrying the high-level [GoogleSignInFailureReason]. */
class GoogleSignInException(
    val reason: GoogleSignInFailureReason,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
