/*
 * Keeps one process-wide auth session for the app. It is read through TokenManager and treated as
 * usable only while the account-epoch gate for its user fingerprint is open. Token refresh runs
 * under a mutex shared by all callers, with a short cooldown after network failures. Every login
 * route (email OTP, SMS OTP, Google, Apple, session takeover) ends in LoginExchange, which stores
 * the session through persistSessionWithSwitchCheck; that path takes a phone-recording
 * account-change lease and runs the switch orchestrator before the new user is treated as current.
 * The account-deletion calls get a server confirmation first, inside a non-cancellable block, and
 * only then call finalizeAccountDeletionLocally, which marks cleanup pending, advances the epoch,
 * runs the cleanup steps and always clears the session.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.StoredSessionRead
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceRuntime
import com.bravavio.aiows.android.box.device.prodemo.ProLiveClient
import com.bravavio.aiows.android.box.device.prodemo.ProPrepareJournalPrefs
import com.bravavio.aiows.android.common.clientstatus.ClientStatusReporter
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartData
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartRequest
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import com.bravavio.aiows.android.common.network.bean.AccountDeletionVerifyRequest
import com.bravavio.aiows.android.common.network.bean.AppleAuthRequest
import com.bravavio.aiows.android.common.network.bean.AppleTicketRedeemRequest
import com.bravavio.aiows.android.common.network.bean.BindAppleData
import com.bravavio.aiows.android.common.network.bean.BindAppleRequest
import com.bravavio.aiows.android.common.network.bean.BindEmailStartRequest
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyData
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyRequest
import com.bravavio.aiows.android.common.network.bean.BindGoogleData
import com.bravavio.aiows.android.common.network.bean.BindGoogleRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneStartRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyData
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyRequest
import com.bravavio.aiows.android.common.network.bean.GoogleAuthRequest
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.common.network.bean.LogoutRequest
import com.bravavio.aiows.android.common.network.bean.OtpStartRequest
import com.bravavio.aiows.android.common.network.bean.OtpVerifyRequest
import com.bravavio.aiows.android.common.network.bean.OtpVerifyResponse
import com.bravavio.aiows.android.common.network.bean.RefreshTokenRequest
import com.bravavio.aiows.android.common.network.bean.SessionTakeoverRequest
import com.bravavio.aiows.android.common.network.bean.SmsOtpStartRequest
import com.bravavio.aiows.android.common.network.bean.SmsOtpVerifyRequest
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityData
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityResponse
import com.bravavio.aiows.android.common.service.PhoneRecordingAccountChangeBlockedException
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.home.multiselect.HomeDeleteContext
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements
import com.bravavio.aiows.android.home.multiselect.HomeDeleteOwner
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRetirementStore
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The constructor is private, so instances come only from getInstance. The companion holds the
 * refresh lock and the failure cooldown, so they are shared by every caller in the process.
 */
@Suppress("ConstructorParameterNaming", "ComplexMethod")
class ProxyAuthManager private constructor(
    internal val context: Context
) : AuthManager {
    companion object {
        private const val TAG = "ProxyAuthManager"

        /**
         * Volatile so the first, unlocked read in getInstance sees an instance that another thread
         * fully published inside the synchronized block.
         */
        @Volatile
        private var instance: ProxyAuthManager? = null

        // Prevents concurrent refresh calls from racing each other
        private val refreshMutex = kotlinx.coroutines.sync.Mutex()

        /**
         * Uses elapsedRealtime, a monotonic clock, so a wall-clock change cannot shorten or
         * stretch the 15 000 ms window. refreshToken records only NetworkError results here and
         * clears the cooldown on every other outcome.
         */
        private val refreshFailureCooldown = RefreshFailureCooldown(
            windowMs = 15_000L,
            now = { android.os.SystemClock.elapsedRealtime() },
        )

        /**
         * Double-checked locking: the fast path skips the lock once instance is set, and the
         * second null check inside synchronized stops two threads from each building a manager.
         * Only applicationContext is kept, so an Activity passed in is not retained by the
         * singleton.
         */
        fun getInstance(context: Context): ProxyAuthManager {
            return instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Public so other components can read and write sessions directly. Reads that must respect the
     * epoch gate go through readRefreshableSession instead.
     */
    val tokenManager = TokenManager(context)
    /**
     * Lazy, so the gate store is first opened on the first session read or epoch operation, not
     * when the singleton is built.
     */
    internal val epochGate by lazy { AccountEpochGates.get(context) }
    /**
     * SupervisorJob keeps one failed revoke from cancelling other revokes started in this scope.
     * Nothing here cancels the scope, so launched revokes outlive the caller.
     */
    private val revokeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Each access calls ApiClient.getApiService() again instead of caching the result.
     * deletionRequestWithJournalScope depends on this when it compares this value by identity with
     * an instance captured earlier.
     */
    private val apiService: ApiService
        get() = ApiClient.getApiService()
    private val refreshService: ApiService
        get() = ApiClient.refreshService

    /**
     * Every epoch check in this class keys the gate by this fingerprint of the user id, never by
     * the raw id.
     */
    internal fun fingerprintOf(userId: String) = AccountEpochGates.fingerprintFor(userId)

    /**
     * Maps a stored session whose user's epoch gate is closed to Absent, so callers treat a
     * superseded account like no account. Unavailable is passed through unchanged, which keeps
     * "storage could not be read" separate from "no session".
     */
    internal fun readRefreshableSession(): StoredSessionRead {
        return when (val read = tokenManager.readSession()) {
            is StoredSessionRead.Present -> {
                if (!epochGate.isOpenFor(fingerprintOf(read.session.userId))) return StoredSessionRead.Absent
                read
            }

            StoredSessionRead.Absent -> read
            StoredSessionRead.Unavailable -> read
        }
    }

    /**
     * Returns null for Absent, for Unavailable and for a gated-out session. Expiry is not checked
     * here.
     */
    private fun usableSession(): UserSession? {
        val read = readRefreshableSession()
        return (read as? StoredSessionRead.Present)
            ?.session
    }

    /**
     * True only when a usable session exists and is not expired. A null session makes the
     * comparison null == false, which is false.
     */
    override fun isAuthenticated(): Boolean = usableSession()?.isExpired() == false

    /**
     * Null when there is no session, when storage is unavailable or when the user's epoch is
     * closed.
     */
    override fun getCurrentUserId(): String? = usableSession()?.userId

    // Property form of getCurrentUserId(); callers read it both ways.
    val currentUserId: String? @JvmName("currentUserIdValue") get() = getCurrentUserId()

    /**
     * Returns the idToken even when it has expired, since usableSession does not check expiry.
     * Callers that need a fresh token go through refreshToken.
     */
    override fun getAuthToken(): String? = usableSession()?.idToken

    /**
     * Same result as usableSession, so it can be an expired session whose refresh token is still
     * worth trying.
     */
    fun getRefreshableSession(): UserSession? = usableSession()

    /**
     * Captures the gate state for this user's fingerprint so that isAccountEpochTokenValid can
     * later tell whether the account changed in the meantime.
     */
    fun captureAccountEpochToken(expectedUserId: String): AccountEpochToken? =
        epochGate.capture(fingerprintOf(expectedUserId))

    fun isAccountEpochTokenValid(token: AccountEpochToken): Boolean = epochGate.isTokenValid(token)

    /**
     * Always reports FIREBASE, whichever login route produced the session.
     */
    override fun getAuthMethod(): AuthMethod = AuthMethod.FIREBASE

    /**
     * Every path returns from inside withLock, which releases the mutex on return or throw. A
     * second caller whose stale token was already replaced by the first caller's refresh can then
     * return Success without a network call.
     */
    override suspend fun refreshToken(staleIdToken: String?): RefreshResult {
        // Serialize refresh attempts.
        return refreshMutex.withLock {
            // Reads the raw stored session, not readRefreshableSession, so a closed epoch gate can
            // be reported as Superseded instead of CredentialInvalid.
            val session = when (val read = tokenManager.readSession()) {
                is StoredSessionRead.Present -> read.session
                // No stored session means there is nothing to refresh with, so the credential is
                // reported invalid.
                StoredSessionRead.Absent -> return RefreshResult.CredentialInvalid
                // Unreadable storage is reported as a NetworkError, a transient failure. It
                // returns before the cooldown is touched, so it is not recorded there.
                StoredSessionRead.Unavailable -> {
                    return RefreshResult.NetworkError(CredentialStorageUnavailableException())
                }
            }
            // The session belongs to a user whose epoch was closed, for example by deletion or a
            // switch, so it must not be refreshed.
            if (!epochGate.isOpenFor(fingerprintOf(session.userId))) {
                return RefreshResult.Superseded
            }

            // Decides from the caller's stale token, the currently stored token and the
            // expiring-soon flag whether a network refresh is needed at all.
            val shouldActuallyRefresh = RefreshDecision.shouldActuallyRefresh(
                staleIdToken = staleIdToken,
                currentIdToken = session.idToken,
                isExpiringSoon = session.isExpiringSoon(),
            )

            // Skip when the stored token doesn't need refreshing.
            if (!shouldActuallyRefresh) {
                // Returns before the cooldown step, so an earlier recorded failure stays in place.
                return RefreshResult.Success
            }

            // A session without a refresh token cannot be renewed and is reported invalid without
            // a request.
            val refreshToken = session.refreshToken
                ?: return RefreshResult.CredentialInvalid

            // A recent failure for this token is returned as is, without touching the cooldown.
            refreshFailureCooldown.recent(session.idToken)?.let { return it }

            // If the cooldown check just above had returned early, no request was sent. From here
            // on, every outcome falls through to the cooldown update at the end.
            val result: RefreshResult = try {
                // Sent through refreshService, not apiService, so this request uses the client
                // that ApiClient sets aside for refresh calls.
                val response = refreshService.refreshToken(RefreshTokenRequest(refreshToken))
                    .await()
                android.util.Log.i(
                    "ProxyAuthManager",
                    "/v3/auth/refresh response: success=${response.success}",
                )
                val data = response.data
                if (response.success && data != null) {
                    // Re-read after the await because a logout or account switch may have finished
                    // during the round trip. A response for a different or gated-out user is
                    // dropped instead of overwriting the newer state.
                    val currentSession = tokenManager.getCurrentSession()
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
                        // The new expiry is computed on the device clock from the server's
                        // relative lifetime. For example, expiresIn = 3600 gives expiresAt = now +
                        // 3 600 000 ms.
                        val newSession = UserSession(
                            // Keep the stored values for fields the server omits.
                            idToken = data.idToken ?: session.idToken,
                            refreshToken = data.refreshToken ?: session.refreshToken,
                            expiresAt = System.currentTimeMillis() + data.expiresIn * 1000L,
                            userId = data.userId ?: session.userId,
                            email = data.userEmail ?: session.email,
                        )
                        // Compare-and-set: the write happens only if the stored session still
                        // equals the one read at the start. Otherwise another writer won and the
                        // result is Superseded.
                        if (tokenManager.saveSessionIfMatches(session, newSession)) {
                            RefreshResult.Success
                        } else {
                            RefreshResult.Superseded
                        }
                    }
                } else {
                    // On a server-side failure, the session is compared whole, not only by user
                    // id. A changed session means a newer one exists and the failure must not be
                    // reported as invalid credentials.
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
                // Only the exception class name goes into the message text. The throwable is
                // attached for the stack trace.
                android.util.Log.w(
                    "ProxyAuthManager",
                    "Token refresh failed: ${error.javaClass.simpleName}",
                    error,
                )
                // The same supersede check as the rejected-response branch, so an error for a
                // session that was already replaced is not classified.
                if (
                    tokenManager.getCurrentSession() != session ||
                    !epochGate.isOpenFor(fingerprintOf(session.userId))
                ) {
                    RefreshResult.Superseded
                } else {
                    // RefreshResult.fromError decides which refresh outcome this exception
                    // becomes.
                    RefreshResult.fromError(error)
                }
            }
            // Only NetworkError results are recorded, keyed by the session's idToken. Success,
            // CredentialInvalid and Superseded all clear the cooldown, so a later failure starts a
            // fresh window.
            when (result) {
                is RefreshResult.NetworkError -> refreshFailureCooldown.record(session.idToken, result)
                else -> refreshFailureCooldown.clear()
            }
            result
        }
    }

    /**
     * Falls back to the last user id, so owner-scoped cleanup still runs when the session was
     * already cleared or unreadable.
     */
    override fun logout() {
        val previousUserId = tokenManager.getCurrentSession()?.userId ?: tokenManager.getLastUserId()
        // Captured before the session is cleared and invoked right after, so the recording service
        // is told about the change while the old session is already gone.
        val invalidateRecording = PhoneRecordingService.captureAccountInvalidation(
            incomingUserId = tokenManager.getCurrentSession()?.userId,
        )
        tokenManager.clearSession()
        invalidateRecording()
        // Finishing is posted to the main thread, so the caches it clears are touched after
        // logout() has returned.
        finishLoggedOutLocalState(previousUserId = previousUserId)
    }

    /**
     * Compare-and-logout: clear credentials only when [expected] is still the active session.
     */
    internal fun logoutIfSessionMatches(expected: UserSession): Boolean {
        // The generation is read before clearing. A notice is published only if, after cleanup,
        // there is still no session, no epoch advance has happened, and the last user is still the
        // expected one, meaning nobody signed in during the logout.
        val oldGeneration = epochGate.snapshot().generation
        val invalidateRecording = PhoneRecordingService.captureAccountInvalidation(expected.userId)
        // If another session replaced expected, nothing is cleared and the captured recording
        // invalidation is never invoked.
        if (!tokenManager.clearSessionIfMatches(expected)) return false
        invalidateRecording()
        finishLoggedOutLocalState(previousUserId = expected.userId)
        if (
            tokenManager.getCurrentSession() == null &&
            epochGate.snapshot().generation == oldGeneration &&
            runCatching { tokenManager.getLastUserId() }.getOrNull() == expected.userId
        ) {
            SessionExpiryNotices.publish(
                SessionExpiryNotice(
                    generation = oldGeneration,
                    ownerFingerprint = fingerprintOf(expected.userId),
                ),
            )
        }
        return true
    }

    /**
     * Runs on a later main-looper pass, so it re-reads the current session at that moment. If the
     * same user signed back in before it ran, owner cleanup is skipped.
     */
    private fun finishLoggedOutLocalState(previousUserId: String?) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            val currentUserId = tokenManager.getCurrentSession()?.userId
            // Owner-scoped cleanup runs only when the old user is known and is not the current
            // one. For example, A logging out and then A logging in again before this runs skips
            // the cleanup, while a switch to B runs it.
            if (previousUserId != null && currentUserId != previousUserId) {
                runCatching {
                    // check turns a false result from clearOwner into an exception, so a cleanup
                    // that reports failure is logged the same way as one that throws.
                    check(ProPrepareJournalPrefs.clearOwner(
                        context = context,
                        base = ProLiveClient.endpointBase(),
                        ownerUid = previousUserId,
                    ))
                }
                    .onFailure { android.util.Log.w("ProxyAuthManager", "Card Pro prepare metadata cleanup failed") }
                // Runs even when the prepare-metadata cleanup failed. It sits outside runCatching,
                // so an exception here is not caught.
                ProDeviceRuntime.invalidateOwner(previousUserId)
            }
            // Global logged-out cleanup runs only if no session exists at this moment. Each step
            // is wrapped on its own, so one failure does not skip the others.
            if (tokenManager.getCurrentSession() == null) {
                runCatching { FrequentSpeakersStore.clear(context) }
                    .onFailure { android.util.Log.w("ProxyAuthManager", "Speaker suggestion cache clear failed") }
                runCatching { com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider.platform.logOut() }
                runCatching { com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider.platform.clearCredentialState(context) }
            }
        }
    }

    /**
     * The refresh token is read before logout() clears the session. Revocation is launched first
     * but runs in the background, so local logout never waits for the server.
     */
    override fun logoutAndRevokeSession() {
        val revocableToken = SessionRevocation.revocableToken(tokenManager.getCurrentSession()?.refreshToken)
        if (revocableToken != null) {
            // Skipped when SessionRevocation.revocableToken returns null for the current token.
            revokeRefreshToken(revocableToken)
        }
        logout()
    }



    // /v3/auth/logout：注销服务端 refresh-token session。
    // fire-and-forget，不阻塞调用方；失败仅 log。
    internal fun revokeRefreshToken(refreshToken: String) {
        // HttpException is caught first so the HTTP status code is logged. Any other exception
        // logs only its class name. The token itself is never logged.
        revokeScope.launch {
            try {
                refreshService.logout(LogoutRequest(refreshToken)).await()
                Log.i("ProxyAuthManager", "/v3/auth/logout revoked")
            } catch (e: HttpException) {
                Log.w("ProxyAuthManager", "/v3/auth/logout failed: HTTP ${e.code()}")
            } catch (e: Exception) {
                Log.w("ProxyAuthManager", "/v3/auth/logout failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Builds the deletion request inside the home-delete journal commit only when a captured
     * HomeDeleteContext belongs to the user being deleted, is still current, and ApiClient has not
     * swapped its service since requestApi was taken. Otherwise the request is built plainly and
     * no journal owner is returned.
     */
    private fun <T : Any> deletionRequestWithJournalScope(
        deletedUserId: String?,
        requestApi: ApiService,
        build: () -> T,
    ): Pair<T, HomeDeleteOwner?> {
        // A failure to capture the context becomes null through runCatching and leads to the plain
        // build path.
        val deletionScope = runCatching { HomeDeleteContext.capture(context) }
            .getOrNull()
            ?.takeIf { deletedUserId != null && it.owner.fingerprint == fingerprintOf(deletedUserId) }
            ?.takeIf { it.isCurrent() && apiService === requestApi }
        val (request, journalOwner) = if (deletionScope != null) {
            var response: T? = null
            // build runs inside commit's block, so the request is created only as part of that
            // commit.
            val queued = deletionScope.journalRuntime().commit {
                // If ApiClient replaced its service after requestApi was captured, this throws
                // inside the commit block before build runs.
                check(apiService === requestApi)
                response = build()
            }
            // When the commit is not queued, the request is built again outside the journal and no
            // owner is returned, so finalization treats the scope as unresolved. When it is
            // queued, requireNotNull throws if the block never set response.
            if (queued) requireNotNull(response) to deletionScope.owner else build() to null
        } else {
            build() to null
        }
        return request to journalOwner
    }

    /**
     * A confirmed retirement ticket is produced only when the captured scope's fingerprint equals
     * the deleted user's fingerprint. A missing scope, a blank user id or a mismatch is saved as
     * unresolved, and any exception also yields an unresolved, empty result so the journal is
     * retained.
     */
    private fun confirmedJournalRetirement(
        deletedUserId: String?,
        scope: HomeDeleteOwner?,
    ): HomeDeleteJournalRetirements = try {
        val store = HomeDeleteRetirementStore(context)
        val deletedFingerprint = deletedUserId
            ?.takeIf(String::isNotBlank)
            ?.let(::fingerprintOf)
        // A blank or null deletedUserId gives a null fingerprint, which never equals a scope
        // fingerprint and so always takes the unresolved branch.
        if (scope == null || scope.fingerprint != deletedFingerprint) {
            store.unresolved(deletedFingerprint)
            HomeDeleteJournalRetirements(emptyList(), scopeUnresolved = true)
        } else HomeDeleteJournalRetirements(listOf(store.confirmed(scope)), scopeUnresolved = false)
    } catch (e: Exception) {
        Log.w("ProxyAuthManager", "Home delete journal retirement scope could not be saved; journal retained")
        HomeDeleteJournalRetirements(emptyList(), scopeUnresolved = true)
    }

    /**
     * Reads the receipts left by earlier deletions. Unreadable receipts become an empty,
     * unresolved result instead of an exception, so login keeps going with the journal retained.
     */
    private fun pendingJournalRetirements(): HomeDeleteJournalRetirements = try {
        HomeDeleteRetirementStore(context).pending()
    } catch (_: Exception) {
        Log.w("ProxyAuthManager", "Home delete journal retirement receipts unreadable; journal retained")
        HomeDeleteJournalRetirements(emptyList(), scopeUnresolved = true)
    }

    // 账号注销后的本地清理：写 pending marker、关闭并推进 epoch、按 ACCOUNT_DELETION
    // profile 经 UserScopedCleanupRunner 逐步清理；无论清理结果如何，最后都切断会话。
    internal suspend fun finalizeAccountDeletionLocally(deletedUserId: String?, journalScope: HomeDeleteOwner?) {
        // NonCancellable keeps this cleanup running to the end even if the caller's coroutine is
        // cancelled after the server confirmed the deletion.
        withContext(NonCancellable + Dispatchers.IO) {
            // Resolved first, before the marker is written and the epoch advances, so the scope
            // check still compares against the owner captured when the request was sent.
            val abandonedJournal = confirmedJournalRetirement(deletedUserId, journalScope)
            // 清理前写 marker（被注销账号的 fingerprint；无有效 userId 时传 null），
            // 清理存在关键失败时保留 marker 以便重试。
            val fingerprint = deletedUserId?.takeIf(String::isNotBlank)?.let(::fingerprintOf)
            // A marker write that returns false is only logged. Cleanup continues, because closing
            // the gate below is what stops the old session from being used.
            if (!epochGate.markIdentityCleanupPending(fingerprint)) {
                Log.w(
                    "ProxyAuthManager",
                    "pending identity cleanup marker persist failed " +
                        "(gate close still fail-closed)",
                )
            }
            try {
                // Device bindings are cleared only when the deleted user id is known.
                deletedUserId?.let { DeviceBindingProcessor.getInstance(context).clearUser(it) }

                // epoch 关闭失败只记录，不中断后续清理
                runCatching { epochGate.closeAndAdvance() }.exceptionOrNull()?.let {
                    Log.e("ProxyAuthManager", "epoch close failed in deletion finalize: ${it.javaClass.simpleName}")
                }

                // Drain durable home-delete journal entries only through the
                // previously captured tenant scope. A stale or ambiguous scope
                // is preserved as an opaque receipt rather than read as current.
                val cleanupSteps = AccountCleanupSteps.forProfile(
                    context = context,
                    profile = AccountCleanupSteps.Profile.ACCOUNT_DELETION,
                    previousUserId = deletedUserId,
                    recordingCleanupOwners = epochGate.pendingIdentityCleanupOwners(),
                    journalRetirements = abandonedJournal,
                )
                // The recording-cleanup owners come from the gate after the marker was written, so
                // they include the owner just marked as well as any earlier pending ones.
                val cleanup = UserScopedCleanupRunner.run(cleanupSteps)
                // Only a critical failure leaves the pending marker in place, so a later
                // persistSessionWithSwitchCheck sees hasPendingIdentityCleanup and runs the
                // deletion profile again.
                if (cleanup.hasCriticalFailure) {
                    Log.e(
                        "ProxyAuthManager",
                        "deletion local cleanup incomplete: ${cleanup.summary()} " +
                            "(marker kept for retry)",
                    )
                } else {
                    // Non-critical failures still complete the identity cleanup. They are only
                    // logged, with the list of unresolved domains.
                    epochGate.completeIdentityCleanup()
                    if (cleanup.failures.isEmpty()) {
                        Log.i("ProxyAuthManager", "deletion local cleanup complete")
                    } else {
                        Log.w(
                            "ProxyAuthManager",
                            "deletion critical cleanup complete; unresolved local domains: " +
                                cleanup.summary(),
                        )
                    }
                }
            } finally {
                // 始终切断会话；各步失败互不影响
                runCatching { tokenManager.clearSession() }.onFailure {
                    Log.e("ProxyAuthManager", "clearSession failed in deletion finalize")
                }
                // These run whether or not the session was cleared, each in its own runCatching.
                runCatching { SubscriptionPlatformProvider.platform.logOut() }
                runCatching { GoogleSignInPlatformProvider.platform.clearCredentialState(context) }
                // Telemetry and client-status signals are sent last, after the session-clearing
                // step has run.
                TelemetryReporter.onAccountIdentityChanged()
                ClientStatusSync.signal()
            }
        }
    }



    /**
     * 持久化会话，统一触发身份变更后续任务
     */
    private suspend fun persistSessionWithSwitchCheck(session: UserSession) {
        // 身份变化时先打开账户切换边界，在 finally 中关闭
        tokenManager.requireSessionStorageReadable()
        // The storage-readable check just above throws before any lease is taken. For a different
        // or re-gated user, beginAccountChange may throw
        // PhoneRecordingAccountChangeBlockedException, which is not caught here and so fails the
        // login.
        val transitionLoan: Closeable? =
            if (tokenManager.getLastUserId() == session.userId &&
                epochGate.isOpenFor(fingerprintOf(session.userId))
            ) {
                // Same identity with an already open epoch needs no account-change boundary.
                null
            } else {
                PhoneRecordingService.beginAccountChange()
            }
        // The finally block closes the lease only after the switch, the status signal and the
        // subscription login have all finished.
        try {
        withContext(Dispatchers.IO) {
            // The previous user is re-read on IO right before the switch, and that value is given
            // to both the hooks and the orchestrator.
            val previousUserId = tokenManager.getLastUserId()
            val identityCleanupPending = epochGate.hasPendingIdentityCleanup()
            // Read even on the switch path, because the hooks also receive these retirements.
            val journalRetirements = pendingJournalRetirements()
            // Confirmed tickets are retired here only on a plain re-login of the same open
            // account. On a switch or a pending deletion cleanup, the retirements go to the
            // orchestrator's hooks instead.
            if (!identityCleanupPending &&
                previousUserId == session.userId &&
                epochGate.isOpenFor(fingerprintOf(session.userId))
            ) {
                // Same UID without pending cleanup: retire the confirmed Home delete journal tickets here.
                if (journalRetirements.scopeUnresolved) {
                    // An unresolved scope is only logged, and the loop below still retires
                    // whatever confirmed tickets were read.
                    Log.w(TAG, "Home delete journal retained: retirement realm unavailable")
                }
                // Any failure while retiring becomes AccountSwitchCleanupException, so the login
                // fails instead of storing a session on top of a half-retired journal.
                try {
                    val store = HomeDeleteRetirementStore(context)
                    for (ticket in journalRetirements.tickets) {
                        store.retire(ticket)
                    }
                } catch (_: Exception) {
                    throw AccountSwitchCleanupException(
                        "confirmed Home delete journal retirement failed"
                    )
                }
            }
            // A pending deletion marker switches the profile to ACCOUNT_DELETION, so the first
            // login after an interrupted deletion finishes that cleanup before the new session is
            // committed.
            val profile = if (identityCleanupPending) {
                AccountCleanupSteps.Profile.ACCOUNT_DELETION
            } else {
                AccountCleanupSteps.Profile.SWITCH
            }
            val orchestrator = SessionSwitchOrchestrator(
                PersistSessionSwitchHooks(
                    manager = this@ProxyAuthManager,
                    oldUid = previousUserId,
                    session = session,
                    profile = profile,
                    pendingDeletionCleanup = identityCleanupPending,
                    journalRetirements = journalRetirements
                )
            )
            // FastPath and Committed both let the login continue. Blocked throws, which fails the
            // login without a new current session from this call.
            when (val result = orchestrator.execute(previousUserId, session.userId)) {
                is SessionSwitchOrchestrator.Result.FastPath,
                is SessionSwitchOrchestrator.Result.Committed -> Unit
                is SessionSwitchOrchestrator.Result.Blocked -> {
                    // 清理被阻止：记录原因并让登录流程失败
                    val summary = result.report?.summary() ?: result.reason.name
                    Log.e(TAG, "account switch blocked: ${result.reason} $summary")
                    throw AccountSwitchCleanupException("${result.reason}: $summary")
                }
            }
        }
        // Sent only once the switch has committed or taken the fast path.
        ClientStatusSync.signal(ClientStatusReporter.Trigger.LOGIN)

        // Log the subscription platform in only if this session is still the current user.
        withContext(Dispatchers.Main.immediate) {
            // Re-checked on the main thread because another login or logout may have replaced the
            // session meanwhile. A logIn failure is swallowed so it cannot fail an already stored
            // login.
            if (getCurrentUserId() == session.userId) {
                runCatching {
                    SubscriptionPlatformProvider.platform.logIn(session.userId)
                }
            }
        }
        } finally {
            transitionLoan?.close()
        }
    }


    /**
     * 开始邮箱 OTP 认证流程
     * @param email 邮箱地址
     */
    suspend fun startOtpAuthentication(email: String): Result<Boolean> {
        // Blank input fails at once with a validation error and sends no request.
        if (email.isBlank()) {
            return Result.failure(
                OtpException(
                    OtpError(code = "validation/missing-email", field = "email")
                )
            )
        }
        // The request is subscribed on the io scheduler and its result is observed on the main
        // thread, where the coroutine resumes after await.
        return try {
            val response = apiService.startEmailOtp(OtpStartRequest(email = email))
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .await()
            // The server's message is carried into the error when success is false.
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(
                    OtpException(
                        OtpError(
                            code = "client/unknown",
                            message = response.message
                        )
                    )
                )
            }
        } catch (e: Exception) {
            // Passes true as the second argument to the mapper, which the other calls in this
            // class do not.
            Result.failure(
                OtpException(
                    OtpErrorMapper.fromThrowable(e, true),
                    e
                )
            )
        }
    }



    suspend fun startSmsOtpAuthentication(
        phone: String,
        captchaVerifyParam: String
    ): Result<Boolean> {
        // Checks run in order, so a blank phone is reported even when the captcha parameter is
        // also blank.
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-phone", "phone")))
        }
        if (captchaVerifyParam.isBlank()) {
            return Result.failure(
                OtpException(OtpError("captcha/missing-param", "captcha_verify_param"))
            )
        }

        return try {
            val response = apiService
                .startSmsOtp(SmsOtpStartRequest(phone = phone, captchaVerifyParam = captchaVerifyParam))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (throwable: Exception) {
            val error = OtpErrorMapper.fromThrowable(throwable)
            Result.failure(OtpException(error, throwable))
        }
    }

    /**
     * Validation runs first, then loginWithInstallation, which sends the code with an instance id.
     * The email argument is null because this route is phone based.
     */
    suspend fun authenticateWithSmsOtp(phone: String, otpCode: String): Result<LoginOutcome> {
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-phone", "phone")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
        }
        return loginWithInstallation(null) { installationId ->
            apiService
                .verifySmsOtp(
                    SmsOtpVerifyRequest(
                        phone = phone,
                        code = otpCode,
                        clientInstanceId = installationId
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }

    /**
     * Both values are required. One error code covers a blank token and a blank nonce alike.
     */
    suspend fun authenticateWithGoogle(idToken: String, nonce: String): Result<LoginOutcome> {
        if (idToken.isBlank() || nonce.isBlank()) {
            return Result.failure(OtpException(OtpError("google/invalid-request")))
        }
        return loginWithInstallation(null) { installationId ->
            apiService
                .verifyGoogle(GoogleAuthRequest(idToken = idToken, nonce = nonce, clientInstanceId = installationId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }

    /**
     * Redeems an Apple sign-in ticket and returns the identity token and authorization code.
     * The payload is dropped when the returned `state` does not match [expectedState].
     */
    private suspend fun redeemAppleTicket(
        ticket: String,
        expectedState: String
    ): Result<AppleAuthRequestPayload> {
        // Three checks in order: the server must report success with data, both credentials must
        // be non-blank, and the returned state must equal expectedState. Only then is a payload
        // returned.
        return try {
            val response = apiService
                .redeemAppleTicket(AppleTicketRedeemRequest(ticket))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (!response.success || data == null) {
                return Result.failure(
                    OtpException(OtpError("client/unknown", message = response.message))
                )
            }
            val identityToken = data.identityToken
            val authorizationCode = data.authorizationCode
            if (identityToken.isNullOrBlank() || authorizationCode.isNullOrBlank()) {
                return Result.failure(
                    OtpException(
                        OtpError(
                            "client/unknown",
                            message = "redeem missing fields"
                        )
                    )
                )
            }
            // The state check comes after the field check, so a response missing fields is
            // reported as "redeem missing fields" even when its state would also mismatch.
            if (data.state != expectedState) {
                Log.w("ProxyAuthManager", "Apple ticket state mismatch, dropping payload")
                return Result.failure(
                    OtpException(OtpError("apple/state-mismatch"))
                )
            }
            Result.success(AppleAuthRequestPayload(identityToken, authorizationCode))
        } catch (throwable: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(throwable), throwable))
        }
    }


    /**
     * The ticket is redeemed before any login request, so a redeem failure or state mismatch is
     * returned without contacting the verify endpoint. expectedState is not checked for blank
     * here.
     */
    suspend fun authenticateWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String,
    ): Result<LoginOutcome> {
        if (ticket.isBlank() || rawNonce.isBlank()) {
            return Result.failure(
                OtpException(
                    OtpError("apple/invalid-request"),
                ),
            )
        }

        // getOrElse with a non-local return passes the redeem failure straight back.
        val payload = redeemAppleTicket(ticket, expectedState).getOrElse {
            return Result.failure(it)
        }
        return loginWithInstallation(null) { installationId ->
            apiService
                .verifyApple(
                    AppleAuthRequest(
                        identityToken = payload.identityToken,
                        authorizationCode = payload.authorizationCode,
                        nonce = rawNonce,
                        clientInstanceId = installationId,
                    ),
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }

    /**
     * Shared by every login route. It checks storage, reads the installation id on IO, then hands
     * the server exchange and persistence to LoginExchange.
     */
    private suspend fun loginWithInstallation(
        email: String?,
        request: suspend (String?) -> OtpVerifyResponse,
    ): Result<LoginOutcome> {
        val installationId =
            try {
                withContext(Dispatchers.IO) {
                    tokenManager.requireSessionStorageReadable()
                    InstallationId.get(context)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An unreadable session store or a failed installation-id read stops the login
                // before any request is sent.
                return Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
            }

        // The storage check is repeated right before the request. The instance id actually sent
        // comes from PhoneSessionLoginPolicy, using the manifest's FLAG_DEBUGGABLE bit, while
        // LoginExchange receives the raw installation id.
        return LoginExchange.execute(
            installationId,
            email,
            request = {
                tokenManager.requireSessionStorageReadable()
                request(
                    PhoneSessionLoginPolicy.requestInstanceId(
                        debugBuild = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                        installationId = installationId,
                    ),
                )
            },
            persist = { session: UserSession ->
                persistSessionWithSwitchCheck(session)
            },
        )
    }


    // ==================== Session Takeover ====================

    suspend fun takeoverSession(pending: LoginOutcome.SessionLimitReached): Result<LoginOutcome> {
        // Reuses the instance id and email saved in the pending outcome, so the takeover is sent
        // for the same client that hit the limit. The request goes through refreshService.
        return LoginExchange.execute(
            clientInstanceId = pending.clientInstanceId,
            email = pending.email,
            request = {
                // takeover 提交前校验会话存储可读性
                tokenManager.requireSessionStorageReadable()
                refreshService.takeoverSession(
                    SessionTakeoverRequest(
                        takeoverTicket = pending.takeoverTicket,
                        clientInstanceId = pending.clientInstanceId
                    )
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()
            },
            persist = { session -> persistSessionWithSwitchCheck(session) }
        )
    }

    /**
     * The same validation order and response handling as startSmsOtpAuthentication, but it binds a
     * phone to the current account instead of logging in.
     */
    suspend fun startBindPhoneAuthentication(phone: String, captchaVerifyParam: String): Result<Boolean> {
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "validation/missing-phone", "phone")))
        }
        if (captchaVerifyParam.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "captcha/missing-param", "captcha_verify_param")))
        }
        return try {
            val response = apiService.startBindPhone(
                BindPhoneStartRequest(
                    phone = phone,
                    captchaVerifyParam = captchaVerifyParam
                )
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(OtpException(OtpError(code = "client/unknown", message = response.message)))
            }
        } catch (error: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
        }
    }

    /**
     * The phone is logged only through LogRedact. A success response with null data is treated as
     * a failure.
     */
    suspend fun verifyBindPhone(phone: String, otpCode: String): Result<BindPhoneVerifyData> {
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "validation/missing-phone", "phone")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "validation/missing-code", "code")))
        }
        return try {
            val response = apiService.verifyBindPhone(
                BindPhoneVerifyRequest(
                    phone = phone,
                    code = otpCode
                )
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                Log.i(
                    "ProxyAuthManager",
                    "Bind phone success: phone=${LogRedact.phone(data.phone)} boundAt=${data.boundAt}"
                )
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError(code = "client/unknown", message = response.message)))
            }
        } catch (error: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
        }
    }

    /**
     * No session is created or changed by this call. It only starts the bind flow for the email.
     */
    suspend fun startBindEmailAuthentication(email: String): Result<Boolean> {
        if (email.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "validation/missing-email", "email")))
        }
        return try {
            val response = apiService.startBindEmail(
                BindEmailStartRequest(email = email)
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(
                    OtpException(
                        OtpError(code = "client/unknown", message = response.message)
                    )
                )
            }
        } catch (error: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
        }
    }



    /**
     * Failures carry the server message. Thrown errors are mapped by OtpErrorMapper with the
     * original exception attached as the cause.
     */
    suspend fun verifyBindEmail(email: String, otpCode: String): Result<BindEmailVerifyData> {
        if (email.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-email", "email")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
        }
        return try {
            val response = apiService
                .verifyBindEmail(BindEmailVerifyRequest(email, otpCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                Log.i(TAG, "Bind email success: email=${LogRedact.email(data.email)} boundAt=${data.boundAt}")
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }

    /**
     * Both transfer flags default to false. A false flag is sent as null, not false.
     */
    suspend fun bindGoogleAccount(
        idToken: String,
        nonce: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false
    ): Result<BindGoogleData> {
        // Rejected before any request when either value is blank.
        if (idToken.isBlank() || nonce.isBlank()) {
            return Result.failure(OtpException(OtpError("google/invalid-request")))
        }
        return try {
            val response = apiService
                .bindGoogle(
                    BindGoogleRequest(
                        idToken = idToken,
                        nonce = nonce,
                        // Unset flags are sent as null rather than false
                        transferFromOtherAccount = if (transferFromOtherAccount) true else null,
                        acceptOtherAccountCannotSignIn = if (acceptOtherAccountCannotSignIn) true else null
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                // googleEmail may be null and is logged through LogRedact as an empty string.
                Log.i(TAG, "Bind google success: email=${LogRedact.email(data.googleEmail.orEmpty())} action=${data.action}")
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }

    /**
     * The Apple ticket is redeemed first. Its identity token and authorization code are then sent
     * to the bind endpoint together with the raw nonce.
     */
    suspend fun bindAppleAccount(
        ticket: String,
        rawNonce: String,
        expectedState: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false
    ): Result<BindAppleData> {
        if (ticket.isBlank() || rawNonce.isBlank()) {
            return Result.failure(OtpException(OtpError("apple/invalid-request")))
        }
        val payload = redeemAppleTicket(ticket, expectedState).getOrElse {
            return Result.failure(it)
        }
        return try {
            val response = apiService
                .bindApple(
                    BindAppleRequest(
                        identityToken = payload.identityToken,
                        authorizationCode = payload.authorizationCode,
                        nonce = rawNonce,
                        // Unset flags are sent as null rather than false
                        transferFromOtherAccount = if (transferFromOtherAccount) true else null,
                        acceptOtherAccountCannotSignIn = if (acceptOtherAccountCannotSignIn) true else null
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                Log.i(TAG, "Bind apple success: email=${LogRedact.email(data.appleEmail.orEmpty())} action=${data.action}")
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }


    /**
     * expectedEpoch is passed through to the request unchanged and may be null.
     */
    suspend fun getBoundIdentities(expectedEpoch: AccountEpochToken?): Result<IdentitiesData> {
        return try {
            val response = apiService.getIdentities(expectedEpoch)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        }
    }

    /**
     * The type string is used only in the success log line.
     */
    suspend fun unbindGoogleAccount(): Result<UnbindIdentityData> {
        return unbindIdentity(
            type = "google",
            request = { apiService.unbindGoogle().await() }
        )
    }

    suspend fun unbindAppleAccount(): Result<UnbindIdentityData> {
        return unbindIdentity(
            type = "apple",
            request = { apiService.unbindApple().await() }
        )
    }

    /**
     * There is no scheduler chain here. The request, including its await, runs on Dispatchers.IO.
     */
    private suspend fun unbindIdentity(
        type: String,
        request: suspend () -> UnbindIdentityResponse
    ): Result<UnbindIdentityData> {
        return try {
            val response = withContext(Dispatchers.IO) { request() }
            if (response.success && response.data != null) {
                Log.i(TAG, "Unbind identity success: type=$type action=${response.data.action}")
                Result.success(response.data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        }
    }
    /**
     * 邮箱 OTP 验证码登录
     */
    suspend fun authenticateWithOtp(email: String, otpCode: String): Result<LoginOutcome> {
        // Same login path as the SMS route, except that the email is passed on to LoginExchange.
        if (email.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-email", field = "email")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", field = "code")))
        }
        return loginWithInstallation(email) { installation ->
            apiService
                .verifyEmailOtp(OtpVerifyRequest(email = email, code = otpCode, clientInstanceId = installation))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }


    /** Step 1: asks the server to start deleting the current account. */
    suspend fun startAccountDeletion(): Result<AccountDeletionStartData> {
        // A lease is taken for the whole request, and an active phone recording turns into a
        // failure before anything is sent. The lease is closed in finally on every path.
        val accountChange = try {
            PhoneRecordingService.beginAccountChange()
        } catch (e: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        return try {
            val response = apiService
                .startAccountDeletion(AccountDeletionStartRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) Result.success(data)
            else Result.failure(OtpException(OtpError("client/unknown", null, response.message)))
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        } finally {
            accountChange?.close()
        }
    }

    /**
     * Step 2: sends the deletion code; on success the deletion is finalized locally.
     * Runs non-cancellable so a confirmed deletion is always finished on the device.
     */
    suspend fun verifyAccountDeletion(code: String): Result<AccountDeletionStateData> {
        // The lease is taken before code validation, so an active recording is reported ahead of a
        // blank code.
        val accountChange = try {
            PhoneRecordingService.beginAccountChange()
        } catch (e: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        return try {
            if (code.isBlank()) {
                return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
            }
            // From here on cancellation cannot interrupt, so a deletion the server has confirmed
            // is always finalized on this device.
            withContext(NonCancellable) {
                try {
                    // Captured before the request so finalization targets the account that was
                    // signed in when verification was sent, even if the session changes during the
                    // await.
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    // Captured once, so the request is built from the same instance that
                    // deletionRequestWithJournalScope compares against ApiClient.
                    val requestApi = apiService
                    val (single, journalScope) = deletionRequestWithJournalScope(deletedUserId, requestApi) {
                        requestApi.verifyAccountDeletion(AccountDeletionVerifyRequest(code))
                    }
                    val response = single
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .await()

                    val data = response.data
                    if (response.success && data != null) {
                        // Local cleanup runs only after the server confirms. A rejected response
                        // or an exception returns a failure and leaves the session untouched.
                        finalizeAccountDeletionLocally(deletedUserId, journalScope)
                        Log.i("ProxyAuthManager", "Account deletion verified: status=${data.status} recoverableUntil=${data.recoverableUntil}")
                        return@withContext Result.success(data)
                    }
                    Result.failure(OtpException(OtpError("client/unknown", null, response.message)))
                } catch (e: Exception) {
                    Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
                }
            }
        } finally {
            accountChange?.close()
        }
    }



    suspend fun verifyAccountDeletionWithGoogle(
        idToken: String,
        nonce: String
    ): Result<AccountDeletionStateData> {
        // Same lease and validation order as verifyAccountDeletion.
        val phoneRecordingLease = try {
            PhoneRecordingService.beginAccountChange()
        } catch (_: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        try {
            if (idToken.isBlank() || nonce.isBlank()) {
                return Result.failure(OtpException(OtpError("google/invalid-request")))
            }

            // Not cancellable, so the request and the local cleanup after it always run to the end
            return withContext(NonCancellable) {
                try {
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    // requestApi receives the apiService property, and the build block reads that
                    // property again.
                    val (request, journalScope) = deletionRequestWithJournalScope(
                        deletedUserId,
                        apiService
                    ) {
                        apiService.verifyAccountDeletionGoogle(
                            GoogleAuthRequest(idToken = idToken, nonce = nonce)
                        )
                    }
                    val response = request.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .await()

                    val data = response.data
                    if (!response.success || data == null) {
                        return@withContext Result.failure(
                            OtpException(
                                OtpError("client/unknown", message = response.message)
                            )
                        )
                    }

                    // Reached only when the server reported success with data.
                    finalizeAccountDeletionLocally(deletedUserId, journalScope)

                    Log.i(TAG, "Account deletion verified by google: status=${data.status}")
                    Result.success(data)
                } catch (exception: Exception) {
                    Result.failure(
                        OtpException(
                            otpError = OtpErrorMapper.fromThrowable(exception),
                            cause = exception
                        )
                    )
                }
            }
        } finally {
            phoneRecordingLease?.close()
        }
    }

    /** Verifies an Apple account deletion ticket with the server and finalizes the deletion locally. */
    suspend fun verifyAccountDeletionWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String
    ): Result<AccountDeletionStateData> {
        val accountChangeHold = try {
            PhoneRecordingService.beginAccountChange()
        } catch (_: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(OtpException(OtpError("client/phone-recording-active")))
        }
        // use closes the account-change hold on every exit, including the early validation return.
        accountChangeHold.use {
            if (ticket.isBlank() || rawNonce.isBlank()) {
                return Result.failure(OtpException(OtpError("apple/invalid-request")))
            }
            return withContext(NonCancellable) {
                // The Apple ticket is redeemed inside the non-cancellable block, so redeem,
                // verification and local cleanup all run to the end together.
                val tokenPayload = redeemAppleTicket(ticket, expectedState)
                    .getOrElse { return@withContext Result.failure(it) }
                try {
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    val requestApi = apiService
                    // The awaited response is paired with the journal owner so both reach
                    // finalizeAccountDeletionLocally together.
                    val verificationResponse = deletionRequestWithJournalScope(
                        deletedUserId = deletedUserId,
                        requestApi = requestApi
                    ) {
                        requestApi.verifyAccountDeletionApple(
                            AppleAuthRequest(
                                identityToken = tokenPayload.identityToken,
                                authorizationCode = tokenPayload.authorizationCode,
                                nonce = rawNonce
                            )
                        )
                    }.let { (scopeReady, journalScope) ->
                        scopeReady.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .await() to journalScope
                    }
                    val (response, journalScope) = verificationResponse
                    val data = response.data
                    if (!response.success || data == null) {
                        return@withContext Result.failure(
                            OtpException(OtpError("client/unknown", message = response.message))
                        )
                    }
                    // Called with the user id read before the request, not the session present
                    // after it.
                    finalizeAccountDeletionLocally(deletedUserId, journalScope)
                    Log.i("ProxyAuthManager", "Account deletion verified by apple: status=${data.status}")
                    Result.success(data)
                } catch (error: Exception) {
                    Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
                }
            }
        }
    }


    // Runs without cancellation so the server call and the session update finish together.
    suspend fun cancelAccountDeletion(pendingSession: UserSession): Result<AccountDeletionStateData> =
        withContext(NonCancellable) {
            // The pending session's idToken is sent as the bearer header because that session is
            // not the stored current session.
            try {
                val response = apiService.cancelAccountDeletion("Bearer ${pendingSession.idToken}")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()
                val data = response.data
                if (!response.success || data == null) {
                    return@withContext Result.failure(
                        OtpException(OtpError("client/unknown", message = response.message))
                    )
                }
                // Stored only after the server confirms the cancellation. An exception while
                // storing, such as a blocked switch, becomes a failed Result even though the
                // server call succeeded.
                persistSessionWithSwitchCheck(pendingSession)
                Log.i(TAG, "Account deletion cancelled: status=${data.status}")
                Result.success(data)
            } catch (e: Exception) {
                Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
            }
        }

    suspend fun abandonPendingDeletionAccount(pendingSession: UserSession) {
        // NonCancellable so the abandon step runs to completion even if the caller is cancelled.
        withContext(NonCancellable) {
            Log.i(TAG, "Abandoning pending deletion account")
            abandonPendingDeletionAccountStep(pendingSession)
        }
    }

    /**
     * No-op: the user id always comes from the stored session.
     */
    override fun setUserId(userId: String) = Unit

    /**
     * Holds the two non-blank credentials taken from a redeemed Apple ticket, after its state was
     * checked.
     */
    private data class AppleAuthRequestPayload(
        val identityToken: String,
        val authorizationCode: String
    )
}
