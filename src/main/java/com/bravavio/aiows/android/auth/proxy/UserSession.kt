package com.bravavio.aiows.android.auth.proxy

data class UserSession(
    val idToken: String,                                                                                                // ID Token
    val refreshToken: String?,                                                                                          // Refresh Token
    val expiresAt: Long,                                                                                                // token 过期时间（毫秒）
    val userId: String,                                                                                                 // 用户 ID
    val email: String?,                                                                                                 // 用户邮箱
) {
    // token 是否已过期
    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAt

    // token 是否即将过期（5 分钟内）
    fun isExpiringSoon(): Boolean = System.currentTimeMillis() >= expiresAt - 300_000

    // token 是否需要刷新（10 分钟内过期）
    fun needsRefresh(): Boolean = System.currentTimeMillis() >= expiresAt - 600_000

    // Property forms of the two checks above; callers read them both ways.
    val isExpired: Boolean @JvmName("isExpiredValue") get() = isExpired()
    val isExpiringSoon: Boolean @JvmName("isExpiringSoonValue") get() = isExpiringSoon()
}
