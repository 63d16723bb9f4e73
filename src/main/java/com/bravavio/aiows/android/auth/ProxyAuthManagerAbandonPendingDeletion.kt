/*
 * Revokes the pending account's refresh token only if one is revocable. Local deletion is then
 * finalized with a null second argument either way.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.auth.proxy.UserSession

/**
 * 放弃待删除账号：先尽力撤销当前 refresh token，再在本地完成账号删除的收口。
 */
internal suspend fun ProxyAuthManager.abandonPendingDeletionAccountStep(
    pendingSession: UserSession,
) {
    SessionRevocation.revocableToken(pendingSession.refreshToken)?.let { refreshToken ->
        revokeRefreshToken(refreshToken)
    }
    finalizeAccountDeletionLocally(pendingSession.userId, null)
}
