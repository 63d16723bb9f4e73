/*
 * Turns a failed request into one of a closed set of error cases. Non-HTTP failures become Generic
 * with no status; HTTP failures are classified by status code, with the code and message taken
 * from a JSON error body when one parses.
 */
package com.bravavio.aiows.android.trans.edit

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.WireGson
import com.bravavio.aiows.android.common.network.bean.ErrorResponse
import retrofit2.HttpException

sealed class TranscriptEditError {
    object Unauthorized : TranscriptEditError()
    object PermissionDenied : TranscriptEditError()
    object SegmentNotFound : TranscriptEditError()
    object SegmentConflict : TranscriptEditError()
    data class ValidationFailed(val code: String?, val message: String) : TranscriptEditError()
    data class Generic(val httpStatus: Int?, val code: String?, val message: String) : TranscriptEditError()

    companion object {
        private val gson: Gson by lazy { WireGson.instance }

        fun parse(throwable: Throwable): TranscriptEditError {
            if (throwable !is HttpException) {
                return Generic(null, null, throwable.message ?: "网络错误")
            }
            val status = throwable.code()
            // Reading the body can throw, so a read failure and a blank body both become null,
            // which skips JSON parsing.
            val body = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            val errorResponse = body?.let {
                runCatching { gson.fromJson(it, ErrorResponse::class.java) }.getOrNull()
            }
            val errorCode = errorResponse?.error?.code
            // Prefers the server's message, then the HTTP status message, then an empty string.
            val message = errorResponse?.error?.message ?: throwable.message().orEmpty()
            // Only 400 and the catch-all keep the parsed code and message; e.g. a 500 gives
            // Generic(500, code, message), while 401, 403, 404 and 409 drop them.
            return when (status) {
                401 -> Unauthorized
                403 -> PermissionDenied
                404 -> SegmentNotFound
                409 -> SegmentConflict
                400 -> ValidationFailed(errorCode, message)
                else -> Generic(status, errorCode, message)
            }
        }
    }
}
