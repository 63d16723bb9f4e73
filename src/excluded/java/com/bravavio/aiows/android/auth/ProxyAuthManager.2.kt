package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.LogoutRequest
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.home.multiselect.HomeDeleteContext
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements
import com.bravavio.aiows.android.home.multiselect.HomeDeleteOwner
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRetirementStore
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class ProxyAuthManager private constructor(private val context: Context) : AuthManager {
    // 独立 IO scope，不绑定调用方 lifecycle
    private val revokeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // /v3/auth/logout：注销服务端 refresh-token session。
    // fire-and-forget，不阻塞调用方；失败仅 log。
    internal fun revokeRefreshToken(refreshToken: String) {
        // Runs on the manager's own scope, so it outlives the caller; failures are only logged and
        // never reach the caller.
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

    private fun <T : Any> deletionRequestWithJournalScope(
        deletedUserId: String?,
        requestApi: ApiService,
        build: () -> T,
    ): Pair<T, HomeDeleteOwner?> {
        // The capture is used only if it belongs to the deleted user's fingerprint, is still
        // current, and the live apiService is the same instance as the one making the request; a
        // failed capture or a null userId means no journal scope.
        val deletionScope = runCatching { HomeDeleteContext.capture(context) }
            .getOrNull()
            ?.takeIf { deletedUserId != null && it.owner.fingerprint == fingerprintOf(deletedUserId) }
            ?.takeIf { it.isCurrent() && apiService === requestApi }
        // The journal commit runs build() inside the journal runtime so the request is built under
        // the captured tenant scope; the owner is returned only when the commit reports it queued.
        val (request, journalOwner) = if (deletionScope != null) {
            var response: T? = null
            val queued = deletionScope.journalRuntime().commit {
                // Rechecked inside the commit because apiService may have been swapped between the
                // outer check and the commit running.
                check(apiService === requestApi)
                response = build()
            }
            // If the commit did not queue, the request is built again outside the journal and no
            // owner is returned, so callers never get an owner for an entry that was not recorded.
            if (queued) requireNotNull(response) to deletionScope.owner else build() to null
        } else {
            build() to null
        }
        return request to journalOwner
    }

    private fun confirmedJournalRetirement(
        deletedUserId: String?,
        scope: HomeDeleteOwner?,
    ): HomeDeleteJournalRetirements = try {
        val store = HomeDeleteRetirementStore(context)
        val deletedFingerprint = deletedUserId
            ?.takeIf(String::isNotBlank)
            ?.let(::fingerprintOf)
        // A missing scope, or one whose fingerprint differs from the deleted user's, is recorded
        // as unresolved and local state is retained rather than read as this user's.
        if (scope == null || scope.fingerprint != deletedFingerprint) {
            store.unresolved(deletedFingerprint)
            HomeDeleteJournalRetirements(emptyList(), retainUnknownLocalState = true)
        } else HomeDeleteJournalRetirements(listOf(store.confirmed(scope)), retainUnknownLocalState = false)
    } catch (e: Exception) {
        Log.w("ProxyAuthManager", "Home delete journal retirement scope could not be saved; journal retained")
        HomeDeleteJournalRetirements(emptyList(), retainUnknownLocalState = true)
    }

    private fun pendingJournalRetirements(): HomeDeleteJournalRetirements = try {
        HomeDeleteRetirementStore(context).pending()
    } catch (_: Exception) {
        Log.w("ProxyAuthManager", "Home delete journal retirement receipts unreadable; journal retained")
        HomeDeleteJournalRetirements(emptyList(), retainUnknownLocalState = true)
    }

    // 账号注销后的本地清理：写 pending marker、关闭并推进 epoch、按 ACCOUNT_DELETION
    // profile 经 UserScopedCleanupRunner 逐步清理；无论清理结果如何，最后都切断会话。
    internal suspend fun finalizeAccountDeletionLocally(deletedUserId: String?, journalScope: HomeDeleteOwner?) {
        // NonCancellable keeps the cleanup and the session cut running even if the caller's
        // coroutine is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            // Resolved before the marker and epoch change, while the captured scope can still be
            // matched against the deleted user.
            val abandonedJournal = confirmedJournalRetirement(deletedUserId, journalScope)
            // 清理前写 marker（被注销账号的 fingerprint；无有效 userId 时传 null），
            // 清理存在关键失败时保留 marker 以便重试。
            val fingerprint = deletedUserId?.takeIf(String::isNotBlank)?.let(::fingerprintOf)
            // A failed marker write only logs; the later epoch close still fails closed.
            if (!epochGate.markIdentityCleanupPending(fingerprint)) {
                Log.w(
                    "ProxyAuthManager",
                    "pending identity cleanup marker persist failed " +
                        "(gate close still fail-closed)",
                )
            }
            try {
                // A null userId skips the device-binding clear but the rest of the cleanup still
                // runs.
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
                    userId = deletedUserId,
                    pendingIdentityCleanupOwners = epochGate.pendingIdentityCleanupOwners(),
                    journalRetirements = abandonedJournal,
                )
                val cleanup = UserScopedCleanupRunner.run(cleanupSteps)
                // On a critical failure completeIdentityCleanup is skipped so the pending marker
                // survives for a retry; non-critical failures still complete it.
                if (cleanup.hasCriticalFailure) {
                    Log.e(
                        "ProxyAuthManager",
                        "deletion local cleanup incomplete: ${cleanup.summary()} " +
                            "(marker kept for retry)",
                    )
                } else {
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
                runCatching { SubscriptionPlatformProvider.getPlatform().logOut() }
                runCatching { GoogleSignInPlatformProvider.getPlatform().clearCredentialState(context) }
                TelemetryReporter.onAccountIdentityChanged()
                ClientStatusSync.signal()
            }
        }
    }

    companion object {
        /**
         * Double-checked locking; the application context is stored so the singleton does not hold
         * an Activity.
         */
        fun getInstance(context: Context): ProxyAuthManager =
            instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
    }
}
