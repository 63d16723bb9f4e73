package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartData
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartRequest
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateData
import com.bravavio.aiows.android.common.network.bean.AccountDeletionVerifyRequest
import com.bravavio.aiows.android.common.service.PhoneRecordingAccountChangeBlockedException
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await

class ProxyAuthManager private constructor(context: Context) : AuthManager {

    companion object {
        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking on a volatile field ensures only one instance is ever built.
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold an Activity.
                instance ?: ProxyAuthManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val context: Context = context.applicationContext

    /** Step 1: asks the server to start deleting the current account. */
    suspend fun startAccountDeletion(): Result<AccountDeletionStartData> {
        // While phone recording is active, account changes are refused and this returns a failure
        // with no request sent.
        val accountChange = try {
            PhoneRecordingService.beginAccountChange()
        } catch (e: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        return try {
            val response = getApiService()
                .startAccountDeletion(AccountDeletionStartRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            // A success flag with null data still counts as failure and carries the server
            // message.
            if (response.success && data != null) Result.success(data)
            else Result.failure(OtpException(OtpError("client/unknown", null, response.message)))
        } catch (e: Exception) {
            // Network and parse errors become an OtpException that keeps the original throwable as
            // its cause.
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), e))
        } finally {
            // The handle may be null, so it is closed with a safe call on every path, success or
            // failure.
            accountChange?.close()
        }
    }

    /**
     * Step 2: sends the deletion code; on success the deletion is finalized locally.
     * Runs non-cancellable so a confirmed deletion is always finished on the device.
     */
    suspend fun verifyAccountDeletion(code: String): Result<AccountDeletionStateData> {
        val accountChange = try {
            PhoneRecordingService.beginAccountChange()
        } catch (e: PhoneRecordingAccountChangeBlockedException) {
            return Result.failure(
                OtpException(OtpError("client/phone-recording-active"))
            )
        }
        return try {
            // A blank or whitespace-only code is rejected without a network call, but the finally
            // block still closes the account change.
            if (code.isBlank()) {
                return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
            }
            // NonCancellable keeps the request, await and local finalize running if the caller's
            // scope is cancelled, so a deletion the server confirmed is not left half-applied on
            // the device.
            withContext(NonCancellable) {
                try {
                    // Captured before the request because finalizing clears the session, and the
                    // id is still needed afterwards to finalize.
                    val deletedUserId = tokenManager.getCurrentSession()?.userId
                    // Reads apiService once so the journal scope and the request use the same
                    // instance.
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
                        // Runs only when the server reports success with data, and always before
                        // the result returns.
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

}
