package com.bravavio.aiows.android.auth.otp

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.bravavio.aiows.android.auth.AccountSwitchCleanupException
import com.bravavio.aiows.android.common.network.WireGson
import com.bravavio.aiows.android.common.network.bean.ErrorResponse
import com.bravavio.aiows.android.common.service.PhoneRecordingAccountChangeBlockedException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Map a throwable from the OTP API into a structured [OtpError].
 *
 * Reads the backend error body (`{ "error": { "code", "field", "message" } }`)
 * when present. For a transport failure that carries no reliable business code
 * it falls back to a local `client/...` code:
 *  - no / unparseable body -> `client/unknown`
 *  - a 5xx without one of the preserved business codes -> `client/server-error`
 *  - a network-layer failure (no server response) -> `client/network`
 *
 * A 5xx that DOES carry a trustworthy backend business code (`google/`/`apple/`/`sms/`
 * prefix, or `identity/query-failed` / `session/takeover-unavailable`) has that
 * code and message preserved, so login-channel availability, identity,
 * cross-device-takeover and SMS-challenge failures are not flattened to a generic
 * server error. All other non-5xx backend error bodies keep the server-sent message.
 */
object OtpErrorMapper {

    private const val TAG = "OtpErrorMapper"
    private val gson: Gson = WireGson.instance

    /**
     * Email-delivery codes whose server `message` is cleared on a 5xx when
     * email-delivery errors are requested.
     */
    private val emailDeliveryCodes = setOf(
        "email/send-failed",
        "email/network-error",
        "config/email-invalid",
    )

    /**
     * @param emailDeliveryErrors if true, a 5xx carrying an email-delivery code
     *   has its raw server `message` cleared.
     */
    fun fromThrowable(throwable: Throwable?, emailDeliveryErrors: Boolean = false): OtpError {
        // A null throwable still yields a usable error, so callers can pass a possibly missing
        // cause.
        if (throwable == null) return OtpError("client/unknown")

        // Already a structured OTP failure.
        if (throwable is OtpException) return throwable.otpError

        // Account change was blocked by an active phone recording.
        if (throwable is PhoneRecordingAccountChangeBlockedException) {
            return OtpError("client/phone-recording-active")
        }

        // Switching the account hit a cleanup failure.
        if (throwable is AccountSwitchCleanupException) {
            return OtpError("client/account-switch-cleanup-failed")
        }

        // SocketTimeoutException and UnknownHostException are IOExceptions; the HttpException
        // branch sits before the IOException branch so other IOExceptions still map to
        // client/network.
        return when (throwable) {
            is SocketTimeoutException, is UnknownHostException ->
                OtpError("client/network", message = throwable.message)

            is HttpException -> fromHttpException(throwable, emailDeliveryErrors)

            is IOException -> OtpError("client/network", message = throwable.message)

            else -> OtpError("client/unknown", message = throwable.message)
        }
    }

    fun fromHttpException(
        e: HttpException,
        emailDeliveryErrors: Boolean = false,
    ): OtpError {
        // The body is read once here; errorBody().string() consumes the stream, so later steps
        // must reuse this value rather than read it again.
        val code = e.code()
        val errorBody = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        }

        // The 5xx check runs before the generic body parse, so a 5xx without a preserved code
        // never surfaces the backend code.
        if (code in 500..599) {
            // Prefer a parseable backend error body so the business code + message are
            // preserved for login-channel availability (google/, apple/), sms/, and the
            // identity/query-failed + session/takeover-unavailable codes. Any other 5xx
            // becomes a generic server error carrying the raw body as its message.
            if (!errorBody.isNullOrBlank()) {
                val parsed = parseErrorBody(errorBody)

                // Email-delivery errors drop the server `message`; the code is kept.
                if (emailDeliveryErrors && parsed.code in emailDeliveryCodes) {
                    return parsed.copy(message = null)
                }

                if (parsed.code.startsWith("google/") ||
                    parsed.code.startsWith("apple/") ||
                    parsed.code.startsWith("sms/") ||
                    parsed.code == "identity/query-failed" ||
                    parsed.code == "session/takeover-unavailable"
                ) {
                    return parsed
                }
            }
            // A 5xx with an unrecognised or unparseable body still reaches this point, and its raw
            // body text becomes the message.
            val serverMessage = errorBody?.takeIf { it.isNotBlank() }
            return OtpError("client/server-error", message = serverMessage)
        }

        if (!errorBody.isNullOrBlank()) {
            // parseErrorBody preserves the backend code + message when present,
            // and otherwise returns `client/unknown` with the server message kept.
            return parseErrorBody(errorBody)
        }

        return OtpError("client/unknown")
    }

    fun parseErrorBody(body: String): OtpError = try {
        val envelope = gson.fromJson(body, ErrorResponse::class.java)
        val err = envelope?.error
        val code = err?.code?.takeIf { it.isNotBlank() }
        // A body with an error object but a blank code still keeps the server message under
        // client/unknown.
        if (err == null || code == null) {
            OtpError("client/unknown", message = err?.message)
        } else {
            // The server-provided `field` and `message` are carried along with the code.
            OtpError(
                code = code,
                field = err.field,
                message = err.message,
            )
        }
    } catch (e: JsonSyntaxException) {
        // Log.w is wrapped because it can throw outside an Android runtime, for example in local
        // unit tests; the error path must never throw.
        runCatching { Log.w(TAG, "parse error body failed") }
        OtpError("client/unknown")
    } catch (e: Exception) {
        // Guard against a non-JSON / unexpected body so we never crash the error path.
        runCatching { Log.w(TAG, "parse error body unexpected error") }
        OtpError("client/unknown")
    }
}
