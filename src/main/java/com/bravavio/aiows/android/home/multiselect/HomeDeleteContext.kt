/*
 * Binds delete work to the signed-in account and the API origin in force when it was captured.
 * capture turns the current user id into an epoch token from the gate, then builds an owner from
 * the token's fingerprint and the canonical origin. isCurrent later checks that the token is still
 * valid and the origin unchanged. journalRuntime passes that check, plus a commit gated on the
 * same token, to journal writes.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.ApiClient
import java.net.URI

class HomeDeleteContext private constructor(
    val owner: HomeDeleteOwner,
    val token: AccountEpochToken,
    private val gate: AccountEpochGate
) {
    fun isCurrent(): Boolean =
        gate.isTokenValid(token) && canonicalOrigin(ApiClient.BASE_URL) == owner.apiOrigin

    /**
     * The commit re-checks the origin inside commitIfCurrent, so an action runs only while both
     * token and origin still match; an origin change makes check throw.
     */
    fun journalRuntime(): HomeDeleteJournalRuntime = HomeDeleteJournalRuntime(owner, ::isCurrent) { action ->
        gate.commitIfCurrent(token) {
            check(canonicalOrigin(ApiClient.BASE_URL) == owner.apiOrigin)
            action()
        }
    }

    companion object {
        fun capture(context: Context): HomeDeleteContext? {
            // A missing or blank user id, or a gate that declines to capture, yields null, so
            // callers get no context when signed out.
            val userId = ProxyAuthManager.getInstance(context).currentUserId ?: return null
            if (userId.isBlank()) return null
            val gate = AccountEpochGates.get(context)
            val token = gate.capture(AccountEpochGates.fingerprintFor(userId)) ?: return null
            return HomeDeleteContext(
                HomeDeleteOwner(token.ownerFingerprint, canonicalOrigin(ApiClient.BASE_URL)),
                token,
                gate
            )
        }

        fun canonicalOrigin(value: String): String {
            val uri = URI(value).normalize()
            require(
                uri.userInfo == null && uri.query == null && uri.fragment == null
            )
            val scheme = requireNotNull(uri.scheme).lowercase()
            require(scheme == "http" || scheme == "https")
            // IPv6 literals lose and then regain their brackets, so bracketed and bare forms
            // compare equal.
            val host = requireNotNull(uri.host).lowercase()
                .removePrefix("[")
                .removeSuffix("]")
                .let { if (it.contains(':')) "[$it]" else it }
            val port = uri.port
                .takeUnless { it == -1 || scheme == "https" && it == 443 || scheme == "http" && it == 80 }
                ?.let { ":$it" }
                .orEmpty()
            return "$scheme://$host$port${(uri.rawPath ?: "").trimEnd('/')}"
        }
    }
}
