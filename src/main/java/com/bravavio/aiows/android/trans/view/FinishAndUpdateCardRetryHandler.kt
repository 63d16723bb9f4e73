/*
 * Zips each error with an attempt from 1 to 4 through the retry policy and spaces each passing
 * attempt one second apart. Attempt 4 is always rethrown, which caps retries at three.
 */
package com.bravavio.aiows.android.trans.view

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

internal object FinishAndUpdateCardRetryHandler : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        return errors.zipWith(Flowable.range(1, 4), FinishAndUpdateCardRetryPolicy)
            .concatMap(FinishAndUpdateCardRetryDelay)
    }
}
