/*
 * Pairs each error with a count from 1 to 4 through the retry policy and delays each passing count
 * by one second. The fourth error is rethrown, so there are at most three retries.
 */
package com.bravavio.aiows.android.trans.view

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

internal object CreateInitialCardRetryHandler : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        return errors.zipWith(Flowable.range(1, 4), CreateInitialCardRetryPolicy)
            .concatMap(CreateInitialCardRetryDelay)
    }
}
