/*
 * Turns an exception from metadata recovery into a Failure with a code and a retryable flag. Once
 * preparation is already done, a transient HTTP or network error returns null instead. Validation
 * errors and unknown exceptions become a non-retryable verification failure.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.HttpErrors
import java.io.IOException
import retrofit2.HttpException

/**
 * Maps metadata recovery errors to failure codes. Transient HTTP and network
 * errors are retryable; once already prepared they yield null instead.
 */
internal object ReimportMetadataRecoveryPolicy {

    data class Failure(val code: String, val retryable: Boolean)

    /**
     * The validation case must come before IOException, because
     * ReimportMetadataValidationException extends IOException and would otherwise count as a
     * retryable network failure.
     */
    fun failure(error: Exception, alreadyPrepared: Boolean): Failure? = when (error) {
        is ReimportMetadataValidationException ->
            Failure("metadata_verification_failed", false)
        is HttpException -> {
            val statusCode = error.code()
            // For example, 503 and 429 are retryable, while 501 and 404 are not.
            val retryable = statusCode in setOf(408, 425, 429) ||
                    (statusCode in 500..599 && statusCode !in setOf(501, 505))
            if (retryable && alreadyPrepared) {
                null
            } else {
                // A business code from the response wins over the generic status-based code.
                val code = HttpErrors.peekBusinessCode(error) ?: "metadata_http_$statusCode"
                Failure(code, retryable)
            }
        }
        is IOException -> if (alreadyPrepared) {
            null
        } else {
            Failure("metadata_network_unavailable", true)
        }
        else -> Failure("metadata_verification_failed", false)
    }
}
