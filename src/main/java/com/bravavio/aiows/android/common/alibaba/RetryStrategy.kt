/*
 * A retryWhen handler that numbers the upstream errors 1 to 3. It filters each one through
 * RetryErrorFilter, then delays the resubscription with RetryDelayMapper.
 */
package com.bravavio.aiows.android.common.alibaba

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

internal object RetryStrategy : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        return errors
            .zipWith(Flowable.range(1, 3), RetryErrorFilter)
            .flatMap(RetryDelayMapper)
    }
}
