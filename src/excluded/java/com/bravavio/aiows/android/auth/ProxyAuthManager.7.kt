package com.bravavio.aiows.android.auth

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.common.network.bean.BindAppleData
import com.bravavio.aiows.android.common.network.bean.BindAppleRequest
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyData
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyRequest
import com.bravavio.aiows.android.common.network.bean.BindGoogleData
import com.bravavio.aiows.android.common.network.bean.BindGoogleRequest
import com.bravavio.aiows.android.common.utils.LogRedact
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.rx3.await

class ProxyAuthManager private constructor(context: Context) : AuthManager {

    companion object {
        private const val TAG = "ProxyAuthManager"

        @Volatile
        private var instance: ProxyAuthManager? = null

        fun getInstance(context: Context): ProxyAuthManager {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // check inside synchronized keeps two racing first calls from building two instances.
            return instance ?: synchronized(this) {
                // The application context is kept rather than the caller's, so a singleton that
                // outlives an Activity does not hold on to it.
                instance ?: ProxyAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    suspend fun verifyBindEmail(email: String, otpCode: String): Result<BindEmailVerifyData> {
        // Blank input fails before any network call, with email checked first, so an empty email
        // and an empty code report only the missing email.
        if (email.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-email", "email")))
        }
        if (otpCode.isBlank()) {
            return Result.failure(OtpException(OtpError("validation/missing-code", "code")))
        }
        return try {
            // The request is made on the io scheduler and its result delivered on the main thread;
            // await suspends until then, so this must run in a coroutine.
            val response = getApiService()
                .verifyBindEmail(BindEmailVerifyRequest(email, otpCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                Log.i(TAG, "Bind email success: email=${LogRedact.email(data.email)} boundAt=${data.boundAt}")
                Result.success(data)
            } else {
                // A reply counts as success only when the success flag is set and data is
                // non-null; a successful flag with no data still fails as client/unknown, carrying
                // the server message.
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            // Every Exception, including a network or mapping error, becomes a failed Result with
            // the original kept as cause, so callers never see a thrown Exception from this
            // method.
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }

    suspend fun bindGoogleAccount(
        idToken: String,
        nonce: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false
    ): Result<BindGoogleData> {
        // Either a blank idToken or a blank nonce gives the same google/invalid-request error,
        // with no field named.
        if (idToken.isBlank() || nonce.isBlank()) {
            return Result.failure(OtpException(OtpError("google/invalid-request")))
        }
        return try {
            val response = getApiService()
                .bindGoogle(
                    BindGoogleRequest(
                        idToken = idToken,
                        nonce = nonce,
                        // Unset flags are sent as null rather than false
                        transferFromOtherAccount = if (transferFromOtherAccount) true else null,
                        acceptOtherAccountCannotSignIn = if (acceptOtherAccountCannotSignIn) true else null
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                // googleEmail may be null; orEmpty passes an empty string to the redactor instead.
                Log.i(TAG, "Bind google success: email=${LogRedact.email(data.googleEmail.orEmpty())} action=${data.action}")
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }

    suspend fun bindAppleAccount(
        ticket: String,
        rawNonce: String,
        expectedState: String,
        transferFromOtherAccount: Boolean = false,
        acceptOtherAccountCannotSignIn: Boolean = false
    ): Result<BindAppleData> {
        // Only ticket and rawNonce are checked for blank here; expectedState is passed on to
        // redeemAppleTicket unchecked.
        if (ticket.isBlank() || rawNonce.isBlank()) {
            return Result.failure(OtpException(OtpError("apple/invalid-request")))
        }
        // Ticket redemption runs before any bind call, so a ticket that fails to redeem or does
        // not match expectedState ends the call with that failure as returned, never wrapped
        // again, and no bind request is sent.
        val payload = redeemAppleTicket(ticket, expectedState).getOrElse {
            return Result.failure(it)
        }
        return try {
            val response = getApiService()
                .bindApple(
                    BindAppleRequest(
                        identityToken = payload.identityToken,
                        authorizationCode = payload.authorizationCode,
                        rawNonce = rawNonce,
                        // Unset flags are sent as null rather than false
                        transferFromOtherAccount = if (transferFromOtherAccount) true else null,
                        acceptOtherAccountCannotSignIn = if (acceptOtherAccountCannotSignIn) true else null
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .await()
            val data = response.data
            if (response.success && data != null) {
                Log.i(TAG, "Bind apple success: email=${LogRedact.email(data.appleEmail.orEmpty())} action=${data.action}")
                Result.success(data)
            } else {
                Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
            }
        } catch (e: Exception) {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(e), cause = e))
        }
    }
}
