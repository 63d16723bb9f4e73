package com.bravavio.aiows.android.common.network

/**
 * Typed result model for all repository/ViewModel network boundaries.
 *
 * This keeps Retrofit/HTTP details out of UI state while still preserving the business code
 * needed for domain-specific handling.
 */
sealed class ApiCallResult<out T> {
    data class Success<T>(val data: T) : ApiCallResult<T>()
    /**
     * Code may be null when the server sends no error object; message is never null.
     */
    data class Failure(
        val code: String?,
        val message: String,
        val httpStatus: Int? = null
    ) : ApiCallResult<Nothing>()
    /**
     * Kept separate from Failure so session expiry can be handled apart from ordinary errors.
     */
    object Unauthorized : ApiCallResult<Nothing>()
}
