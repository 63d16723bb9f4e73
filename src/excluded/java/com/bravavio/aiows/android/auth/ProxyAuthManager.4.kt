package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.AppleTicketRedeemRequest
import com.bravavio.aiows.android.common.network.bean.GoogleAuthRequest
import com.bravavio.aiows.android.common.network.bean.SmsOtpStartRequest
import com.bravavio.aiows.android.common.network.bean.SmsOtpVerifyRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.rx3.await
import io.reactivex.rxjava3.schedulers.Schedulers

class ProxyAuthManager private constructor(
    private val context: Context
) : AuthManager {

    companion object {
        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from each building one.
            return instance ?: synchronized(this) {
                // The application context is kept instead of the caller's context, so the
                // singleton does not hold an Activity alive for the whole process.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    override suspend fun startSmsOtpAuthentication(
        phone: String,
        captchaVerifyParam: String
    ): Result<Boolean> {
        // Blank inputs fail before any network call, and each failure names the missing field so
        // the UI can point at it.
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-phone", "phone")))
        }
        if (captchaVerifyParam.isBlank()) {
            return Result.failure(
                OtpException(OtpError("captcha/missing-param", "captcha_verify_param"))
            )
        }

        return try {
            val response = getApiService()
                .startSmsOtp(SmsOtpStartRequest(phone = phone, captchaVerifyParam = captchaVerifyParam))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            // A response that arrives but reports success = false is still a failure, carrying the
            // server's message under the generic client/unknown code.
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

    override suspend fun authenticateWithSmsOtp(phone: String, otpCode: String): Result<LoginOutcome> {
        if (phone.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-phone", "phone")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
        }
        return loginWithInstallation(null) { installationId ->
            getApiService()
                .verifySmsOtp(
                    SmsOtpVerifyRequest(
                        phone = phone,
                        code = otpCode,
                        installationId = installationId
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }

    override suspend fun authenticateWithGoogle(idToken: String, nonce: String): Result<LoginOutcome> {
        // One shared error code covers a blank token and a blank nonce alike, since either one
        // makes the request unusable.
        if (idToken.isBlank() || nonce.isBlank()) {
            return Result.failure(OtpException(OtpError("google/invalid-request")))
        }
        return loginWithInstallation(null) { installationId ->
            getApiService()
                .verifyGoogle(GoogleAuthRequest(googleIdToken = idToken, nonce = nonce, installationId = installationId))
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
        return try {
            val response = getApiService()
                .redeemAppleTicket(AppleTicketRedeemRequest(ticket))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            // A successful flag with no data body is treated the same as an outright failure.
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
            // The state check runs only after the tokens are known to be present, so a mismatch is
            // reported as apple/state-mismatch rather than as missing fields; on a mismatch the
            // tokens are never returned to the caller.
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
}
