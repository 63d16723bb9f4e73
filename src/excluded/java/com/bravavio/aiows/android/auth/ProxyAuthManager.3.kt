package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.clientstatus.ClientStatusReporter
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.network.bean.OtpStartRequest
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRetirementStore
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await
import java.io.Closeable

class ProxyAuthManager private constructor(context: Context) : AuthManager {

    companion object {
        private const val TAG = "ProxyAuthManager"

        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager =
            instance ?: synchronized(this) {
                // The application context is stored so that the singleton never holds an Activity.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
    }

    private val context: Context = context.applicationContext
    private val tokenManager = TokenManager.getInstance(context.applicationContext)

    /**
     * 持久化会话，统一触发身份变更后续任务
     */
    private suspend fun persistSessionWithSwitchCheck(session: UserSession) {
        // 身份变化时先打开账户切换边界，在 finally 中关闭
        tokenManager.requireSessionStorageReadable()
        // The same-user and open-epoch check runs before the IO block, so a boundary is opened
        // whenever the user changes or the epoch for this user is not open.
        val transitionLoan: Closeable? =
            if (tokenManager.getLastUserId() == session.userId &&
                getEpochGate().isOpenFor(fingerprintOf(session.userId))
            ) {
                // Same identity with an already open epoch needs no account-change boundary.
                null
            } else {
                PhoneRecordingService.beginAccountChange()
            }
        try {
        withContext(Dispatchers.IO) {
            val previousUserId = getTokenManager().getLastUserId()
            // Pending identity cleanup forces the ACCOUNT_DELETION profile, skips the bot restart
            // and skips the journal retirement below, even for the same user.
            val identityCleanupPending = getEpochGate().hasPendingIdentityCleanup()
            val journalRetirements = pendingJournalRetirements()
            if (!identityCleanupPending &&
                previousUserId == session.userId &&
                getEpochGate().isOpenFor(fingerprintOf(session.userId))
            ) {
                // Same UID without pending cleanup: retire the confirmed Home delete journal tickets here.
                if (journalRetirements.scopeUnresolved) {
                    Log.w(TAG, "Home delete journal retained: retirement realm unavailable")
                }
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
            val profile = if (identityCleanupPending) {
                AccountCleanupSteps.Profile.ACCOUNT_DELETION
            } else {
                AccountCleanupSteps.Profile.SWITCH
            }
            val orchestrator = SessionSwitchOrchestrator(
                SessionSwitchHooks(
                    context = this@ProxyAuthManager,
                    oldUid = previousUserId,
                    session = session,
                    profile = profile,
                    runBotRestart = !identityCleanupPending,
                    journalRetirements = journalRetirements
                )
            )
            // FastPath and Committed both go on to the status signal; Blocked throws, so the LOGIN
            // signal and the subscription login are skipped.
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
        // Sent only after the orchestrator has committed or taken the fast path.
        ClientStatusSync.signal(ClientStatusReporter.Trigger.LOGIN)

        // Log the subscription platform in only if this session is still the current user.
        withContext(Dispatchers.Main.immediate) {
            // The user is checked again on the main thread because another login may have replaced
            // this session after the IO work.
            if (getCurrentUserId() == session.userId) {
                // A subscription platform failure is swallowed so that it cannot fail a login that
                // has already been persisted.
                runCatching {
                    SubscriptionPlatformProvider.getPlatform().logIn(session.userId)
                }
            }
        }
        } finally {
            // Closes the account-change boundary on every exit, including a blocked switch or
            // failed journal retirement; null means no boundary was opened.
            transitionLoan?.close()
        }
    }


    /**
     * 开始邮箱 OTP 认证流程
     * @param email 邮箱地址
     */
    suspend fun startOtpAuthentication(email: String): Result<Boolean> {
        // A blank address is rejected locally with a field error, and no request is made.
        if (email.isBlank()) {
            return Result.failure(
                OtpException(
                    OtpError(errorCode = "validation/missing-email", field = "email")
                )
            )
        }
        return try {
            val response = getApiService().startEmailOtp(OtpStartRequest(email = email))
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .await()
            // A response that reaches the server but reports failure is mapped to client/unknown
            // and carries the server message.
            if (response.success) {
                Result.success(true)
            } else {
                Result.failure(
                    OtpException(
                        OtpError(
                            errorCode = "client/unknown",
                            message = response.message
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(
                OtpException(
                    OtpErrorMapper.fromThrowable(e, true),
                    e
                )
            )
        }
    }

}
