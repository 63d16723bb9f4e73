/*
 * Returns the attempt, allowing another retry, unless the attempt exceeds 3 or the error is an
 * HTTP 4xx. For example, a 404 on attempt 1 is rethrown at once.
 */
package com.bravavio.aiows.android.trans.view

import io.reactivex.rxjava3.functions.BiFunction
import retrofit2.HttpException

internal object FinishAndUpdateCardRetryPolicy : BiFunction<Throwable, Int, Int> {
    override fun apply(err: Throwable, attempt: Int): Int {
        if (attempt > 3) {
            throw err
        }
        if (err is HttpException && err.code() in 400..499) {
            throw err
        }
        return attempt
    }
}
