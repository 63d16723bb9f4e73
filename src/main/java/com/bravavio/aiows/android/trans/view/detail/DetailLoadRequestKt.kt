/*
 * Wraps detail-screen Singles in one of two policies: loading retries up to three times one second
 * apart, with the whole chain capped by a single 20-second timeout, while polling gets only the
 * timeout.
 */
package com.bravavio.aiows.android.trans.view.detail

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

private const val DETAIL_LOAD_TIMEOUT_SECONDS = 20L

internal fun <T : Any> Single<T>.withDetailLoadPolicy(
    scheduler: Scheduler = Schedulers.computation(),
): Single<T> =
    retryWhen { errors ->
        errors
            .zipWith(Flowable.range(1, 4)) { error, attempt ->
                if (attempt == 4) {
                    // The fourth error is rethrown, so there are at most four subscriptions.
                    throw error
                }
                attempt
            }
            .concatMap {
                // Each retry starts after a one-second delay on the given scheduler.
                Flowable.timer(1, TimeUnit.SECONDS, scheduler)
            }
    }.timeout(DETAIL_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)

internal fun <T : Any> Single<T>.withDetailPollPolicy(
    scheduler: Scheduler = Schedulers.computation(),
): Single<T> =
    this.timeout(DETAIL_LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
