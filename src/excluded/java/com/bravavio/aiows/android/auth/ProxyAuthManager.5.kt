package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.bean.AppleAuthRequest
import com.bravavio.aiows.android.common.network.bean.OtpVerifyResponse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

class ProxyAuthManager private constructor(
    private val context: Context,
) : AuthManager {

    companion object {
        @Volatile private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside stops two threads creating separate instances.
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold an activity.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
        }

    }

    override suspend fun authenticateWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String?,
    ): Result<LoginOutcome> {
        // Both values are required by the exchange, so blank input fails early with an
        // "apple/invalid-request" error and no network call.
        if (ticket.isBlank() || rawNonce.isBlank()) {
            return Result.failure(
                OtpException(
                    OtpError("apple/invalid-request"),
                ),
            )
        }

        // A failed ticket redemption is returned unchanged, so its own error reaches the caller.
        val payload = redeemAppleTicket(ticket, expectedState).getOrElse {
            return Result.failure(it)
        }
        // No email exists for Apple sign-in, hence null.
        return loginWithInstallation(null) { installationId ->
            getApiService()
                .verifyApple(
                    AppleAuthRequest(
                        identityToken = payload.identityToken,
                        authorizationCode = payload.authorizationCode,
                        nonce = rawNonce,
                        installationId = installationId,
                    ),
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
        }
    }

    private suspend fun loginWithInstallation(
        email: String?,
        request: suspend (String) -> OtpVerifyResponse,
    ): Result<LoginOutcome> {
        val installationId =
            try {
                // Storage readability and the installation id are checked off the main thread; any
                // failure here ends the login before a request is sent.
                withContext(Dispatchers.IO) {
                    getTokenManager().requireSessionStorageReadable()
                    InstallationId.get(context)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // login failure by the catch below.
                throw e
            } catch (e: Exception) {
                return Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
            }

        return LoginExchange.execute(
            installationId,
            email,
            request = {
                getTokenManager().requireSessionStorageReadable()
                request(
                    PhoneSessionLoginPolicy.requestInstanceId(
                        hasStoredSession = false,
                        installationId = installationId,
                    ),
                )
            },
            installVerifiedSession = { session: UserSession ->
                persistSessionWithSwitchCheck(session)
            },
        )
    }
}
