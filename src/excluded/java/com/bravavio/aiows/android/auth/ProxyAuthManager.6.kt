package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.BindEmailStartRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneStartRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyData
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyRequest
import com.bravavio.aiows.android.common.network.bean.SessionTakeoverRequest
import com.bravavio.aiows.android.common.utils.LogRedact
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.rx3.await

class ProxyAuthManager private constructor(context: Context) : AuthManager {

    companion object {
        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the volatile read skips the lock once set; the second null
            // check inside the lock stops two racing threads from each building an instance.
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity
                // that would otherwise leak past its lifetime.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // ==================== Session Takeover ====================

    suspend fun takeoverSession(pending: LoginOutcome.SessionLimitReached): Result<LoginOutcome> {
        // The request runs inside LoginExchange so takeover results go through the same persist
        // step as a normal login, here with a session-switch check.
        return LoginExchange.execute(
            loginChannel = pending.clientInstanceId,
            identifier = pending.email,
            executeRequest = {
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

    suspend fun startBindPhoneAuthentication(phone: String, captchaVerifyParam: String): Result<Boolean> {
        if (phone.isBlank()) {
            // Input is rejected before any network call; the second OtpError argument names the
            // missing field.
            return Result.failure(OtpException(OtpError(code = "validation/missing-phone", "phone")))
        }
        if (captchaVerifyParam.isBlank()) {
            return Result.failure(OtpException(OtpError(code = "captcha/missing-param", "captcha_verify_param")))
        }
        return try {
            // Network work is subscribed on the IO scheduler and delivered on the main thread;
            // await suspends until the single result or error arrives.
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
                // A server reply with success false keeps the server message but has no specific
                // code, so it is reported as "client/unknown".
                Result.failure(OtpException(OtpError(code = "client/unknown", message = response.message)))
            }
        } catch (error: Exception) {
            // Thrown errors (network, HTTP, parsing) are mapped to an OtpError, and the original
            // throwable is kept as the cause.
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
        }
    }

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
            // Success also requires a data body; a success flag with null data is treated as a
            // failure.
            if (response.success && data != null) {
                // The phone number is redacted before logging; only the masked form reaches the
                // log.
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
            // Unlike phone binding, email start needs no captcha parameter, so only a blank email
            // is rejected up front.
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

}
