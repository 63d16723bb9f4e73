/*
 * Authentication contract covering token and user access, logout with or without a server revoke,
 * and suspending token refresh.
 */
package com.bravavio.aiows.android.auth

interface AuthManager {
    fun getAuthToken(): String?
    fun getAuthMethod(): AuthMethod
    fun getCurrentUserId(): String?
    fun isAuthenticated(): Boolean
    fun logout()

    /** 로그아웃하고 서버 세션도 revoke한다. */
    fun logoutAndRevokeSession()

    fun setUserId(userId: String)

    /** 토큰을 재발급한다. */
    suspend fun refreshToken(staleIdToken: String? = null): RefreshResult
}
