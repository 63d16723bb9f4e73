package com.bravavio.aiows.android.common.network.bean

/**
 * Enumerates standard error codes.
 *
 * Conventions:
 * - `auth/...` are authentication/authorization related
 * - `quota/...` are quota-related (prefix only — suffix carries the quota name)
 */
object ErrorCodes {
    /**
     * Codes are compared as exact strings with the server value, so changing any text breaks
     * matching.
     */
    const val INVALID_TOKEN = "auth/invalid-token"
    const val TOKEN_EXPIRED = "auth/token-expired"
    const val TOKEN_REVOKED = "auth/token-revoked"
    const val USER_DISABLED = "auth/user-disabled"
    const val MISSING_TOKEN = "auth/missing-token"
    const val UNAUTHORIZED = "auth/unauthorized"
    const val NO_CREDENTIALS = "auth/no-credentials"
    /**
     * Network and server failures also carry the auth prefix, so filtering by "auth/" includes
     * them.
     */
    const val NETWORK_ERROR = "auth/network-error"
    const val SERVER_ERROR = "auth/server-error"
    /**
     * Has no prefix, so it matches neither the auth nor the quota group.
     */
    const val UNKNOWN_ERROR = "unknown-error"

    // Prefix for quota error codes of the form `quota/<name>`.
    const val QUOTA_PREFIX = "quota/"
}
