package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.auth.proxy.StoredSessionRead
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceRuntime
import com.bravavio.aiows.android.box.device.prodemo.ProLiveClient
import com.bravavio.aiows.android.box.device.prodemo.ProPrepareJournalPrefs
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.RefreshTokenRequest
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.withLock

@Suppress("ConstructorParameterNaming", "ComplexMethod")
class ProxyAuthManager private constructor(
    private val context: Context
) : AuthManager {
    companion object {
        @Volatile
        private var instance: ProxyAuthManager? = null

        // Prevents concurrent refresh calls from racing each other
        private val refreshMutex = kotlinx.coroutines.sync.Mutex()

        /**
         * Shared by all callers; uses elapsedRealtime so wall-clock changes do not shorten or
         * extend the 15 second cooldown.
         */
        private val refreshFailureCooldown = RefreshFailureCooldown(
            cooldownMs = 15_000L,
            nowMs = { android.os.SystemClock.elapsedRealtime() },
        )

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking on the volatile field; the application context is stored so
            // the singleton does not hold an activity.
            return instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    val tokenManager = TokenManager(context)
    private val epochGate by lazy { AccountEpochGates.get(context) }
    private val revokeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val apiService: ApiService
        get() = ApiClient.apiService
    private val refreshService: ApiService
        get() = ApiClient.refreshService

    private fun fingerprintOf(userId: String) = AccountEpochGates.fingerprintFor(userId)

    internal fun readRefreshableSession(): StoredSessionRead {
        return when (val read = tokenManager.readSession()) {
            is StoredSessionRead.Present -> {
                // A stored session whose account epoch is closed is treated as absent, so callers
                // never see tokens for an account that has been logged out or switched.
                if (!epochGate.isOpenFor(fingerprintOf(read.session.userId))) return StoredSessionRead.Absent
                read
            }

            StoredSessionRead.Absent -> read
            StoredSessionRead.Unavailable -> read
        }
    }

    private fun usableSession(): UserSession? {
        val read = readRefreshableSession()
        return (read as? StoredSessionRead.Present)
            ?.session
    }

    override fun isAuthenticated(): Boolean = usableSession()?.isExpired() == false

    override fun getCurrentUserId(): String? = usableSession()?.userId

    override fun getAuthToken(): String? = usableSession()?.idToken

    fun getRefreshableSession(): UserSession? = usableSession()

    fun captureAccountEpochToken(expectedUserId: String): AccountEpochToken? =
        epochGate.capture(fingerprintOf(expectedUserId))

    fun isAccountEpochTokenValid(token: AccountEpochToken): Boolean = epochGate.isTokenValid(token)

    override fun getAuthMethod(): AuthMethod = AuthMethod.FIREBASE

    override suspend fun refreshToken(staleIdToken: String): RefreshResult {
        // Serialize refresh attempts.
        return refreshMutex.withLock {
            val session = when (val read = tokenManager.readSession()) {
                is StoredSessionRead.Present -> read.session
                // No stored session means nothing to refresh with; Unavailable storage is reported
                // as a network error so callers can retry instead of logging out.
                StoredSessionRead.Absent -> return RefreshResult.CredentialInvalid
                StoredSessionRead.Unavailable -> {
                    return RefreshResult.NetworkError(CredentialStorageUnavailableException())
                }
            }
            if (!epochGate.isOpenFor(fingerprintOf(session.userId))) {
                return RefreshResult.Superseded
            }

            // When the caller's stale token no longer matches storage, another refresh has already
            // replaced it, so no network call is needed.
            val shouldActuallyRefresh = RefreshDecision.shouldActuallyRefresh(
                staleIdToken = staleIdToken,
                storedIdToken = session.idToken,
                storedTokenExpiringSoon = session.isExpiringSoon(),
            )

            // Skip when the stored token doesn't need refreshing.
            if (!shouldActuallyRefresh) {
                return RefreshResult.Success
            }

            val refreshToken = session.refreshToken
                ?: return RefreshResult.CredentialInvalid

            // A recent failure for this token is returned as is, without touching the cooldown.
            refreshFailureCooldown.recent(session.idToken)?.let { return it }

            val result: RefreshResult = try {
                val response = refreshService.refreshToken(RefreshTokenRequest(refreshToken))
                    .await()
                android.util.Log.i(
                    "ProxyAuthManager",
                    "/v3/auth/refresh response: success=${response.success}",
                )
                val data = response.data
                if (response.success && data != null) {
                    val currentSession = tokenManager.getCurrentSession()
                    // The network call ran without a hold on storage, so the active user and epoch
                    // are checked again before saving; a response for a logged-out or switched
                    // account is dropped.
                    if (
                        currentSession == null ||
                        currentSession.userId != session.userId ||
                        !epochGate.isOpenFor(fingerprintOf(session.userId))
                    ) {
                        android.util.Log.i(
                            "ProxyAuthManager",
                            "refresh superseded by logout/switch during network round-trip, dropping response",
                        )
                        RefreshResult.Superseded
                    } else {
                        val newSession = UserSession(
                            // Keep the stored values for fields the server omits.
                            idToken = data.idToken ?: session.idToken,
                            refreshToken = data.refreshToken ?: session.refreshToken,
                            expiresAt = System.currentTimeMillis() + data.expiresIn * 1000L,
                            userId = data.userId ?: session.userId,
                            email = data.userEmail ?: session.email,
                        )
                        // Compare-and-set against the session read at the start, so a login or
                        // logout that lands between this check and the write is not overwritten by
                        // refreshed tokens.
                        if (tokenManager.saveSessionIfMatches(session, newSession)) {
                            RefreshResult.Success
                        } else {
                            RefreshResult.Superseded
                        }
                    }
                } else {
                    if (
                        tokenManager.getCurrentSession() != session ||
                        !epochGate.isOpenFor(fingerprintOf(session.userId))
                    ) {
                        RefreshResult.Superseded
                    } else {
                        RefreshResult.CredentialInvalid
                    }
                }
            } catch (error: Exception) {
                android.util.Log.w(
                    "ProxyAuthManager",
                    "Token refresh failed: ${error.javaClass.simpleName}",
                    error,
                )
                // The session may have been replaced or logged out while the request was in
                // flight; a failure for a session no longer active is reported as Superseded, not
                // as an error against the new one.
                if (
                    tokenManager.getCurrentSession() != session ||
                    !epochGate.isOpenFor(fingerprintOf(session.userId))
                ) {
                    RefreshResult.Superseded
                } else {
                    RefreshResult.fromError(error)
                }
            }
            // Only network errors start a cooldown for this id token; any other result, including
            // Superseded and Success, clears it so the next attempt goes to the server.
            when (result) {
                is RefreshResult.NetworkError -> refreshFailureCooldown.record(session.idToken, result)
                else -> refreshFailureCooldown.clear()
            }
            result
        }
    }

    override fun logout() {
        // Falls back to the last user id so per-user cleanup still runs when the session was
        // already cleared.
        val previousUserId = tokenManager.getCurrentSession()?.userId ?: tokenManager.getLastUserId()
        // The recording invalidation is captured before clearing and run after, so it still sees
        // the outgoing user.
        val invalidateRecording = PhoneRecordingService.captureAccountInvalidation(
            incomingUserId = tokenManager.getCurrentSession()?.userId,
        )
        tokenManager.clearSession()
        invalidateRecording()
        finishLoggedOutLocalState(previousUserId = previousUserId)
    }

    /**
     * Compare-and-logout: clear credentials only when [expected] is still the active session.
     */
    internal fun logoutIfSessionMatches(expected: UserSession): Boolean {
        // The generation is read before clearing so a later login or switch can be detected before
        // publishing an expiry notice.
        val oldGeneration = epochGate.snapshot().generation
        val invalidateRecording = PhoneRecordingService.captureAccountInvalidation(expected.userId)
        if (!tokenManager.clearSessionIfMatches(expected)) return false
        invalidateRecording()
        finishLoggedOutLocalState(previousUserId = expected.userId)
        // The notice is published only if nobody signed in and no epoch change happened meanwhile,
        // so it is not shown to a different account.
        if (
            tokenManager.getCurrentSession() == null &&
            epochGate.snapshot().generation == oldGeneration &&
            runCatching { tokenManager.getLastUserId() }.getOrNull() == expected.userId
        ) {
            SessionExpiryNotices.publish(
                SessionExpiryNotice(
                    epochIssued = oldGeneration,
                    accountFingerprint = fingerprintOf(expected.userId),
                ),
            )
        }
        return true
    }

    private fun finishLoggedOutLocalState(previousUserId: String?) {
        // Cleanup is posted to the main thread and reads the session again there, so an account
        // signed in by then keeps its state.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            val currentUserId = tokenManager.getCurrentSession()?.userId
            // Per-owner device data is dropped only when the active user differs from the one
            // logging out.
            if (previousUserId != null && currentUserId != previousUserId) {
                runCatching {
                    check(ProPrepareJournalPrefs.clearOwner(
                        context = context,
                        endpointBase = ProLiveClient.endpointBase(),
                        userId = previousUserId,
                    ))
                }
                    .onFailure { android.util.Log.w("ProxyAuthManager", "Card Pro prepare metadata cleanup failed") }
                ProDeviceRuntime.invalidateOwner(previousUserId)
            }
            // Shared caches and platform sign-ins are cleared only when no session exists at the
            // time the posted work runs.
            if (tokenManager.getCurrentSession() == null) {
                runCatching { FrequentSpeakersStore.clear(context) }
                    .onFailure { android.util.Log.w("ProxyAuthManager", "Speaker suggestion cache clear failed") }
                runCatching { com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider.platform.logOut() }
                runCatching { com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider.platform.clearCredentialState(context) }
            }
        }
    }

    override fun logoutAndRevokeSession() {
        // The refresh token is read before logout clears the session; revocation runs on its own
        // and does not delay the local logout.
        val revocableToken = SessionRevocation.revocableToken(tokenManager.getCurrentSession()?.refreshToken)
        if (revocableToken != null) {
            revokeRefreshToken(revocableToken)
        }
        logout()
    }

}
