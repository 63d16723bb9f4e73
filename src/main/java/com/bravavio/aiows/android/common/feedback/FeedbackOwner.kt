/*
 * Captures an account epoch token for the user who started a feedback, and later checks that it
 * still belongs to the current signed-in user.
 */
package com.bravavio.aiows.android.common.feedback

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager

/** 捕获并校验反馈动作所属的账号纪元。 */
object FeedbackOwner {
    /**
     * A blank or "anonymous" id gives null. A captured token is also dropped unless isCurrent
     * passes for it right away.
     */
    fun capture(context: Context, originalUserId: String): AccountEpochToken? =
        originalUserId.takeIf { it.isNotBlank() && it != "anonymous" }?.let { userId ->
            val token = AccountEpochGates.get(context).capture(
                AccountEpochGates.fingerprintFor(userId)
            ) ?: return null
            token.takeIf {
                isCurrent(context, userId, token)
            }
        }

    /**
     * Checks in order: a non-null token, a matching owner fingerprint, validity per the epoch
     * gate, and a current session whose userId equals originalUserId. A failing session lookup
     * counts as false.
     */
    fun isCurrent(
        context: Context,
        originalUserId: String,
        token: AccountEpochToken?,
    ): Boolean {
        if (token == null) return false
        if (token.ownerFingerprint != AccountEpochGates.fingerprintFor(originalUserId)) return false
        if (!AccountEpochGates.get(context).isTokenValid(token)) return false
        val currentMatches = runCatching {
            ProxyAuthManager.getInstance(context).tokenManager.getCurrentSession()
                ?.userId == originalUserId
        }.getOrElse { false }
        return currentMatches
    }
}
