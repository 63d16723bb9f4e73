package com.bravavio.aiows.android.auth

/** Which refresh token can be revoked on the server (/v3/auth/logout). */
internal object SessionRevocation {
    /** A missing or blank refresh token has no server session to revoke. */
    fun revocableToken(refreshToken: String?): String? = refreshToken?.takeIf { it.isNotBlank() }
}
