package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.common.network.bean.OtpVerifyRequest
import com.bravavio.aiows.android.common.network.bean.OtpVerifyResponse
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityData
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityResponse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

// This file shows part of the ProxyAuthManager class. This part holds the companion lookup
// and the calls that fetch bound identities, unbind Google or Apple accounts, and sign in with an OTP.
// Used here, declared in other parts:
//   private fun getApiService(): ApiService
//   private suspend fun loginWithInstallation(email: String, request: suspend (String) -> OtpVerifyResponse): Result<LoginOutcome>
class ProxyAuthManager private constructor(
    private val context: Context,
) : AuthManager {
    companion object {
        private const val TAG = "ProxyAuthManager"

        @Volatile
        private var instance: ProxyAuthManager? = null

        /**
         * 获取 ProxyAuthManager 单例实例。
         * 内部使用 applicationContext，避免持有 Activity 引用。
         *
         * @param context 任意 Context，内部会转为 applicationContext
         * @return ProxyAuthManager 实例
         */
        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the unsynchronized read is the fast path once set, and
            // @Volatile makes the instance written inside the lock visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    suspend fun getBoundIdentities(expectedEpoch: AccountEpochToken): Result<IdentitiesData> {
        return try {
            val response = getApiService().getIdentities(expectedEpoch)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            // A success flag with null data is treated as failure, so callers never get a
            // successful Result with a null value.
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being folded into the
            // generic Exception branch and returned as a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        }
    }

    suspend fun unbindGoogleAccount(): Result<UnbindIdentityData> {
        return unbindIdentity(
            type = "google",
            request = { getApiService().unbindGoogle().await() }
        )
    }

    suspend fun unbindAppleAccount(): Result<UnbindIdentityData> {
        return unbindIdentity(
            type = "apple",
            request = { getApiService().unbindApple().await() }
        )
    }

    private suspend fun unbindIdentity(
        type: String,
        request: suspend () -> UnbindIdentityResponse
    ): Result<UnbindIdentityData> {
        return try {
            // The request lambda only awaits the Single, so switching to Dispatchers.IO keeps the
            // call off the caller's thread without per-call subscribeOn.
            val response = withContext(Dispatchers.IO) { request() }
            if (response.success && response.data != null) {
                Log.i(TAG, "Unbind identity success: type=$type action=${response.data.action}")
                Result.success(response.data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            // Unlike getBoundIdentities, CancellationException is not rethrown here, so a
            // cancelled unbind comes back as a failure Result.
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        }
    }
    /**
     * 邮箱 OTP 验证码登录
     */
    suspend fun authenticateWithOtp(email: String, otpCode: String): Result<LoginOutcome> {
        // Blank input fails fast with a validation error naming the field, before any installation
        // lookup or network call; email is checked first, so if both are blank only the email
        // error is reported.
        if (email.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-email", field = "email")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", field = "code")))
        }
        // The installation value comes from loginWithInstallation, and this lambda only builds and
        // sends the verify request with it.
        return loginWithInstallation(email) { installation ->
            getApiService()
                .verifyEmailOtp(OtpVerifyRequest(email = email, code = otpCode, installation = installation))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }
}
