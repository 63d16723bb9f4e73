/*
 * Sorts a failed to-do save into RETRYABLE or UNCONFIRMED; fromFailure never returns SAVED or
 * EXPIRED.
 */
package com.bravavio.aiows.android.fignote.data

enum class TodoSaveResult {
    SAVED,
    RETRYABLE,
    UNCONFIRMED,
    EXPIRED;

    companion object {
        /** Server-coded client errors are retryable; timeouts, 5xx, unknown codes and non-API failures are unconfirmed. */
        fun fromFailure(error: Throwable): TodoSaveResult {
            val apiError = error as? TodoApiException ?: return UNCONFIRMED
            val status = apiError.httpStatus
            return when {
                // A 408 or any status from 500 up is unconfirmed even with a server error code; a
                // null status skips this case.
                status == 408 || status != null && status >= 500 ->
                    UNCONFIRMED
                apiError.error.code.endsWith("/unknown") ||
                    apiError.error.code.isBlank() ->
                    UNCONFIRMED
                else -> RETRYABLE
            }
        }
    }
}
