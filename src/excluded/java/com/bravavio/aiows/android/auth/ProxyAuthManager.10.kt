/*
 * Singleton AuthManager that exposes auth state and the current session as LiveData and builds its
 * API, token and heartbeat services lazily through AppModule on first use. The account-deletion
 * flow shown here first takes a phone-recording lease, which blocks account changes while it is
 * held. It then checks the inputs and sends the Google-verified deletion request without
 * cancellation. Only after the server reports success does it clean up local account data. Every
 * outcome is returned as a Result carrying an OtpException, and the lease is released on every
 * exit path.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import com.bravavio.aiows.android.common.network.bean.GoogleAuthRequest
import com.bravavio.aiows.android.common.service.PhoneRecordingAccountChangeBlockedException
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.home.multiselect.HomeDeleteOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

/**
 * 代理认证管理器
 * 通过后端 API 代理实现 OTP 认证
 */
class ProxyAuthManager private constructor(
    internal val context: Context
) : AuthManager {

    companion object {
        private const val TAG = "ProxyAuthManager"
        private const val NONCE_BYTES = 16

        @Volatile
        private var instance: ProxyAuthManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each creating an instance. Only the application context is kept, so the
         * singleton holds no Activity.
         */
        fun getInstance(context: Context): ProxyAuthManager {
            return instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val apiService: ApiService by lazy {
        AppModule.provideApiService(context)
    }

    val tokenManager: TokenManager by lazy {
        AppModule.provideTokenManager(context = context)
    }

    private val heartbeatService: HeartbeatService by lazy {
        AppModule.provideHeartbeatService(context, apiService)
    }

    private val _authState = MutableLiveData<AuthState>(AuthState.Unknown)
    override val authState: LiveData<AuthState> = _authState

    /**
     * Falls back to Unknown when the LiveData holds no value yet.
     */
    internal val currentState: AuthState
        get() = _authState.value ?: AuthState.Unknown

    /**
     * Seeded from the stored session at construction, which forces the lazy tokenManager to
     * initialise inside the constructor.
     */
    private val _currentSession = MutableLiveData<UserSession?>(tokenManager.getCurrentSession())
    override val currentSession: LiveData<UserSession?> = _currentSession

    private var appStartTime: Long = 0
    private var startPolling = false

    private val TOKEN_CACHE_COOLDOWN = 30_000L  // 30秒
    private var lastTokenCacheTime = 0L

    private fun isAccountScopedEffectsCurrent(
        deletedUserId: String?,
        journalScope: HomeDeleteOwner
    ): Boolean {
        // True when no user id is given, or when it still matches the signed-in user; for example,
        // deleted id "a" with session user "b" gives false.
        return deletedUserId == null || tokenManager.currentSession?.userId == deletedUserId
    }

    suspend fun verifyAccountDeletionWithGoogle(
        idToken: String,
        nonce: String
    ): Result<AccountDeletionStateData> {
        // A blocked account change is turned into a failure Result before any input check runs.
        val phoneRecordingLease = try {
            PhoneRecordingService.beginAccountChange()
        } catch (_: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        try {
            // This early return still passes through the finally block, so the lease is closed.
            if (idToken.isBlank() || nonce.isBlank()) {
                return Result.failure(OtpException(OtpError("google/invalid-request")))
            }

            // Not cancellable, so the request and the local cleanup after it always run to the end
            return withContext(NonCancellable) {
                try {
                    // The user id is captured before the request, so the local cleanup targets the
                    // account the server deleted.
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    val (request, journalScope) = deletionRequestWithJournalScope(
                        deletedUserId,
                        apiService
                    ) {
                        apiService.verifyAccountDeletionGoogle(
                            GoogleAuthRequest(idToken = idToken, nonce = nonce)
                        )
                    }
                    // The request runs on the IO scheduler and the result is delivered on the main
                    // thread; await suspends until it arrives.
                    val response = request.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .await()

                    val data = response.data
                    // A reply flagged unsuccessful, or one with no data, becomes a failure that
                    // carries the server message.
                    if (!response.success || data == null) {
                        return@withContext Result.failure(
                            OtpException(
                                OtpError("client/unknown", message = response.message)
                            )
                        )
                    }

                    // Local cleanup runs only after the server confirms the deletion.
                    finalizeAccountDeletionLocally(deletedUserId, journalScope)

                    Log.i(TAG, "Account deletion verified by google: status=${data.status}")
                    Result.success(data)
                } catch (exception: Exception) {
                    Result.failure(
                        OtpException(
                            error = OtpErrorMapper.fromThrowable(exception),
                            cause = exception
                        )
                    )
                }
            }
        } finally {
            // Runs on every path, including the early returns above.
            phoneRecordingLease?.close()
        }
    }
}
