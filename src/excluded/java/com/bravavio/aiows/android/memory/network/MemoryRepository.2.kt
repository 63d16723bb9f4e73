package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.ApiFailureMessages
import com.bravavio.aiows.android.common.network.apiCallResultFromError
import com.bravavio.aiows.android.common.network.toApiCallResult
import com.bravavio.aiows.android.memory.network.bean.MemoryEnvelope
import com.bravavio.aiows.android.memory.network.bean.PagedEnvelope

import io.reactivex.rxjava3.core.Single

/**
 * Envelope-level and transport failures both arrive as ApiCallResult first, so memory calls share
 * one mapping to MemoryResult and one set of localized fallback messages.
 */
internal fun <T> Single<MemoryEnvelope<T>>.toResult(): Single<MemoryResult<T>> =
    toApiCallResult(memoryFailureMessages()).map { it.toMemoryResult() }

/**
 * Errors never reach subscribers: a failed envelope becomes Failure, and a thrown error is mapped
 * by onErrorReturn, so this Single always emits a MemoryResult.
 */
internal fun <T> Single<PagedEnvelope<T>>.toPagedResult(): Single<MemoryResult<PagedData<T>>> {
    return this.map { envelope ->
            if (envelope.success) {
                // A successful page with null data yields an empty list, and a null hasMore counts
                // as false, so callers stop paging.
                MemoryResult.Success(
                    PagedData(
                        items = envelope.data ?: emptyList(),
                        hasMore = envelope.hasMore == true,
                        nextCursor = envelope.nextCursor,
                    )
                )
            } else {
                // When the server gives no error message, the generic unavailable string is shown
                // so Failure.message is never null.
                MemoryResult.Failure(
                    code = envelope.error?.code,
                    message = envelope.error?.message ?: HeraApp.instance.getString(R.string.error_503_unavailable),
                    httpStatus = envelope.error?.httpStatus,
                )
            }
        }
        .onErrorReturn { apiCallResultFromError(it, memoryFailureMessages()).toMemoryResult() }
}

internal fun <T> ApiCallResult<T>.toMemoryResult(): MemoryResult<T> = when (this) {
    is ApiCallResult.Success -> MemoryResult.Success(data)
    is ApiCallResult.Failure -> MemoryResult.Failure(code, message, httpStatus)
    ApiCallResult.Unauthorized -> MemoryResult.Unauthorized
}

/**
 * Strings are read on each call, so they follow the app's current locale rather than one cached at
 * startup.
 */
private fun memoryFailureMessages(): ApiFailureMessages = HeraApp.instance.let { app ->
    ApiFailureMessages(
        unknown = app.getString(R.string.error_unknown),
        server = app.getString(R.string.error_503_unavailable),
        network = app.getString(R.string.error_network),
        timeout = app.getString(R.string.error_timeout),
    )
}
