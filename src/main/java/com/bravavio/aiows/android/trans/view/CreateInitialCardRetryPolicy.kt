/*
 * Rethrows the error, which ends retrying, when the count passes 3 or the error is an HTTP 400–499
 * response; otherwise it returns the count. For example, a 503 on count 2 is retried.
 */
package com.bravavio.aiows.android.trans.view

import io.reactivex.rxjava3.functions.BiFunction
import retrofit2.HttpException

internal object CreateInitialCardRetryPolicy : BiFunction<Throwable, Int, Int> {
    override fun apply(error: Throwable, retryCount: Int): Int {
        if (retryCount > 3) {
            throw error
        }
        if (error is HttpException && error.code() in 400..499) {
            throw error
        }
        return retryCount
    }
}
