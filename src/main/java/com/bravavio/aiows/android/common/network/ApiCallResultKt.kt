/*
 * Turns Rx streams of response envelopes, and the errors they throw, into ApiCallResult values
 * that carry user-facing text from ApiFailureMessages. toApiCallResult maps each envelope and
 * sends any stream error through apiCallResultFromError, so the returned Single emits a result
 * instead of erroring on any Throwable.
 */
@file:JvmName("ApiCallResultKt")

package com.bravavio.aiows.android.common.network

import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

fun <T, R> ApiCallResult<T>.map(transform: (T) -> R): ApiCallResult<R> {
    // Only Success is transformed; Failure is ApiCallResult<Nothing>, so it can be returned
    // unchanged.
    return when (this) {
        is ApiCallResult.Success -> ApiCallResult.Success(transform(data))
        is ApiCallResult.Failure -> this
        ApiCallResult.Unauthorized -> ApiCallResult.Unauthorized
    }
}

fun <T, E : ResultEnvelope<out T>> Single<E>.toApiCallResult(
    messages: ApiFailureMessages
): Single<ApiCallResult<T>> {
    return map<ApiCallResult<T>> { response ->
        val data = response.data
        // A successful envelope with null data still becomes a Failure.
        if (response.success && data != null) {
            ApiCallResult.Success(data)
        } else {
            ApiCallResult.Failure(
                code = response.error?.code,
                message = response.error?.message?.takeIf { it.isNotBlank() } ?: messages.fallback,
                httpStatus = response.error?.httpStatus
            )
        }
    }.onErrorReturn { error ->
        apiCallResultFromError(error, messages)
    }
}

fun <T> apiCallResultFromError(error: Throwable, messages: ApiFailureMessages): ApiCallResult<T> {
    // A 401 becomes Unauthorized without reading the error body.
    return if (error is HttpException && error.code() == 401) {
        ApiCallResult.Unauthorized
    } else {
        if (error is HttpException) {
            val remoteError = HttpErrors.businessError(error)
            // Without a parsed business code, the code falls back to the status, e.g. a 404 gives
            // "http/404".
            ApiCallResult.Failure(
                code = remoteError?.code ?: "http/${error.code()}",
                message = when {
                    // For 5xx, any server message is ignored.
                    error.code() in 500..599 -> messages.unavailable
                    else -> remoteError?.message?.takeIf { it.isNotBlank() } ?: messages.fallback
                },
                httpStatus = error.code()
            )
        } else {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, so they
            // must be matched before IOException.
            when (error) {
                is UnknownHostException -> ApiCallResult.Failure("network/dns", messages.network)
                is SocketTimeoutException -> ApiCallResult.Failure("network/timeout", messages.timeout)
                is IOException -> ApiCallResult.Failure("network/io", messages.network)
                else -> ApiCallResult.Failure("network", messages.network)
            }
        }
    }
}
