/*
 * Turns an OTP verification request into a Result of LoginOutcome. execute runs the supplied
 * request and rejects unsuccessful or incomplete responses. It then builds a UserSession and saves
 * it through the persist callback unless the outcome is pending deletion. An HTTP 409 body goes to
 * mapConflict, which recognises a session-limit challenge. Every other exception is mapped through
 * OtpErrorMapper into an OtpException failure.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpException
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.common.network.WireGson
import com.bravavio.aiows.android.common.network.bean.ErrorResponse
import com.bravavio.aiows.android.common.network.bean.OtpVerifyResponse

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import retrofit2.HttpException

object LoginExchange {
    suspend fun execute(
        clientInstanceId: String,
        email: String? = null,
        request: suspend () -> OtpVerifyResponse,
        persist: suspend (UserSession) -> Unit,
    ): Result<LoginOutcome> = try {
        val response = request()
        // If the coroutine was cancelled while the request ran, this throws before any session is
        // built or persisted.
        coroutineContext.ensureActive()
        val data = response.data
        // A response that is unsuccessful or has no data fails with the server's message attached.
        if (!response.success || data == null) {
            Result.failure(OtpException(OtpError("client/unknown", message = response.message)))
        } else if (data.userId.isNullOrBlank() ||
            data.idToken.isNullOrBlank() ||
            data.refreshToken.isNullOrBlank()
        ) {
            Result.failure(OtpException(OtpError(code = "client/unknown")))
        } else {
            val session = UserSession(
                idToken = data.idToken,
                refreshToken = data.refreshToken,
                expiresAt = System.currentTimeMillis() + ((data.expiresIn ?: 3600) * 1000L),
                userId = data.userId,
                email = email,
            )
            val outcome = LoginOutcome.SessionReady(
                session = session,
                accountStatus = data.accountStatus,
                recoverableUntil = data.recoverableUntil,
            )
            // A pending-deletion outcome still returns the session to the caller, but nothing is
            // written.
            if (!outcome.isPendingDeletion) {
                persist(session)
            }
            Result.success(outcome)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: HttpException) {
        if (exception.code() == 409) {
            // A missing error body becomes an empty string, which then fails to parse as a
            // challenge.
            mapConflict(
                error = exception.response()?.errorBody()?.string().orEmpty(),
                clientInstanceId = clientInstanceId,
                email = email,
            )
        } else {
            Result.failure(OtpException(OtpErrorMapper.fromThrowable(exception), exception))
        }
    } catch (exception: Exception) {
        Result.failure(OtpException(OtpErrorMapper.fromThrowable(exception), exception))
    }

    private fun mapConflict(
        error: String,
        clientInstanceId: String,
        email: String?,
    ): Result<LoginOutcome> {
        // Malformed JSON yields a null challenge, which falls through to parseErrorBody.
        val challenge = runCatching {
            WireGson.instance.fromJson(error, ErrorResponse::class.java)?.error
        }.getOrNull()
        if (challenge?.code == "session/limit-reached") {
            // Every field must be present and in range. For example, limit 3, activeSessions 3 and
            // expiresIn 300 pass, while a limit of 0 or expiresIn of 0 fails.
            if (!challenge.takeoverTicket.isNullOrBlank() &&
                challenge.limit != null &&
                challenge.limit > 0 &&
                challenge.activeSessions != null &&
                challenge.activeSessions >= 0 &&
                challenge.expiresIn != null &&
                challenge.expiresIn > 0
            ) {
                return Result.success(
                    LoginOutcome.SessionLimitReached(
                        takeoverTicket = challenge.takeoverTicket,
                        clientInstanceId = clientInstanceId,
                        limit = challenge.limit,
                        activeSessions = challenge.activeSessions,
                        expiresIn = challenge.expiresIn,
                        email = email,
                    ),
                )
            }
            // A session-limit code with incomplete fields is reported as client/unknown rather
            // than parsed generically.
            return Result.failure(OtpException(OtpError(code = "client/unknown")))
        }
        return Result.failure(OtpException(OtpErrorMapper.parseErrorBody(error)))
    }
}
