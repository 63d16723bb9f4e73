package com.bravavio.aiows.android.common.network

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Applies a 60-second deadline to a foreground read. A timeout is reported as a
 * SocketTimeoutException; other errors pass through unchanged.
 */
fun <T : Any> Single<T>.withForegroundReadDeadline(
    scheduler: Scheduler = Schedulers.computation(),
): Single<T> = this
    .timeout(60_000, TimeUnit.MILLISECONDS, scheduler)
    .onErrorResumeNext { error ->
        if (error is TimeoutException) {
            // Converted so callers handling socket timeouts from OkHttp treat this deadline the
            // same way; the original TimeoutException is kept as the cause.
            Single.error(SocketTimeoutException("Foreground read timed out").apply { initCause(error) })
        } else {
            Single.error(error)
        }
    }
