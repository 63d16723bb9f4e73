/*
 * Decides for each error whether a retry may happen. An IOException passes its count through. Any
 * other error, or a count of 3 or more, is rethrown.
 */
package com.bravavio.aiows.android.common.alibaba

import io.reactivex.rxjava3.functions.BiFunction
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal object RetryErrorFilter : BiFunction<Throwable, Int, Int> {
    override fun apply(
        error: Throwable,
        retryCount: Int
    ): Int {
        // Counts arrive as 1 to 3, so the third error is rethrown and at most two retries occur.
        if (retryCount >= 3) throw error
        return when (error) {
            is UnknownHostException, is SocketTimeoutException, is IOException -> {
                retryCount
            }
            else -> throw error
        }
    }
}
