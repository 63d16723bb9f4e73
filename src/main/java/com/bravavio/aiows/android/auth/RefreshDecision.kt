/*
 * Decides, once the refresh lock is held, whether a real network refresh is still needed.
 */
package com.bravavio.aiows.android.auth

/**
 * 同一把锁内的刷新决策。
 *
 * 拿锁前读到的 idToken 是**陈旧快照**——拿锁期间可能已有他者刷新成功。
 * 当前存储里的 idToken 与快照一致（无人抢先刷新）或即将到期时，才需真发请求。
 */
internal object RefreshDecision {

    fun shouldActuallyRefresh(
        staleIdToken: String?,
        currentIdToken: String,
        isExpiringSoon: Boolean,
    ): Boolean {
        // True only for a non-null snapshot equal to the stored token. A null snapshot or a
        // changed token with no pending expiry gives false.
        val rotatedUnderneath = staleIdToken != null && staleIdToken == currentIdToken
        return isExpiringSoon || rotatedUnderneath
    }
}
