package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

class ProxyAuthManager private constructor(
    private val context: Context
) : AuthManager {

    companion object {
        private const val TAG = "ProxyAuthManager"

        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists.
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds on to an Activity.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // Runs without cancellation so the server call and the session update finish together.
    suspend fun cancelAccountDeletion(pendingSession: UserSession): Result<AccountDeletionStateData> =
        withContext(NonCancellable) {
            try {
                val response = apiService.cancelAccountDeletion("Bearer ${pendingSession.idToken}")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()
                val data = response.data
                // A response that reports success but carries no data is treated as a failure, so
                // the session is never persisted without a status to return.
                if (!response.success || data == null) {
                    return@withContext Result.failure(
                        OtpException(OtpError("client/unknown", message = response.message))
                    )
                }
                // The session is stored only after the server confirms the cancellation; any
                // exception thrown here is also caught and mapped into a failed Result.
                persistSessionWithSwitchCheck(pendingSession)
                Log.i(TAG, "Account deletion cancelled: status=${data.status}")
                Result.success(data)
            } catch (e: Exception) {
                // Every exception, including network and mapping errors, becomes a failed Result
                // rather than propagating to the caller.
                Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
            }
        }

    suspend fun abandonPendingDeletionAccount(pendingSession: UserSession) {
        withContext(NonCancellable) {
            Log.i(TAG, "Abandoning pending deletion account")
        }
    }

    override fun setUserId(userId: String) = Unit

    private data class AppleAuthRequestPayload(
        val identityToken: String,
        val authorizationCode: String
    )
}
