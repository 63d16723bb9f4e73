package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import com.bravavio.aiows.android.common.network.bean.AppleAuthRequest
import com.bravavio.aiows.android.common.service.PhoneRecordingAccountChangeBlockedException
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await

class ProxyAuthManager private constructor(internal val context: Context) : AuthManager {

    /** Verifies an Apple account deletion ticket with the server and finalizes the deletion locally. */
    suspend fun verifyAccountDeletionWithApple(
        ticket: String,
        rawNonce: String,
        expectedState: String
    ): Result<AccountDeletionStateData> {
        // The account-change hold is taken before any validation and released by use on every
        // return path; while phone recording is active, no deletion is attempted at all.
        val accountChangeHold = try {
            PhoneRecordingService.beginAccountChange()
        } catch (_: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(OtpException(OtpError("client/phone-recording-active")))
        }
        accountChangeHold.use {
            // Blank input is rejected inside the hold, so the hold is still released on this early
            // return.
            if (ticket.isBlank() || rawNonce.isBlank()) {
                return Result.failure(OtpException(OtpError("apple/invalid-request")))
            }
            // NonCancellable keeps the server verification and local finalization together once
            // started, so cancelling the caller cannot leave the server-side deletion done while
            // local state is kept.
            return withContext(NonCancellable) {
                val tokenPayload = redeemAppleTicket(ticket, expectedState)
                    .getOrElse { return@withContext Result.failure(it) }
                try {
                    // The user id is read before the request, because after deletion the current
                    // session can no longer identify whose local data to finalize.
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    val requestApi = apiService
                    val verificationResponse = deletionRequestWithJournalScope(
                        deletedUserId = deletedUserId,
                        requestApi = requestApi
                    ) {
                        requestApi.verifyAccountDeletionApple(
                            AppleAuthRequest(
                                identityToken = tokenPayload.identityToken,
                                code = tokenPayload.authorizationCode,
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
                    // A successful transport with success false or null data is reported as
                    // client/unknown and skips local finalization, so local data stays intact.
                    if (!response.success || data == null) {
                        return@withContext Result.failure(
                            OtpException(OtpError("client/unknown", message = response.message))
                        )
                    }
                    finalizeAccountDeletionLocally(deletedUserId, journalScope)
                    Log.i("ProxyAuthManager", "Account deletion verified by apple: status=${data.status}")
                    Result.success(data)
                } catch (error: Exception) {
                    Result.failure(OtpException(OtpErrorMapper.fromThrowable(error), error))
                }
            }
        }
    }

    companion object {
        /**
         * 单例实例。
         *
         * 使用 @Volatile 确保多线程可见性。
         */
        @Volatile
        private var instance: ProxyAuthManager? = null

        /**
         * 获取 ProxyAuthManager 单例实例。
         *
         * @param context 应用上下文（自动使用 applicationContext）
         * @return ProxyAuthManager 实例
         */
        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the unsynchronized read avoids locking after creation, and
            // the second check inside the lock stops two threads from both creating an instance.
            return instance ?: synchronized(this) {
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
