package com.bravavio.aiows.android.box.filesync

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

// Only the first error is passed on for a retry; later errors end the stream.
internal object CardReBindRetryHandler : Function<Flowable<Throwable>, Publisher<*>> {
    /**
     * Passing on at most one error permits a single resubscribe after the delay; once this stream
     * completes, a second failure reaches the error handler.
     */
    override fun apply(errors: Flowable<Throwable>): Publisher<*> = errors
        .take(1)
        .concatMap(CardReBindRetryDelay)
}
