package com.bravavio.aiows.android.box.filesync

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

// Only the first error is passed on for a retry; later errors end the stream.
internal object CardReBindRetryHandler : Function<Flowable<Throwable>, Publisher<*>> {
    /**
     * Passing on at most one error permits a single resubscribe after the delay; a second failure
     * is signalled as an error on this stream and reaches the error handler.
     */
    override fun apply(errors: Flowable<Throwable>): Publisher<*> = errors
        .publish { shared ->
            shared.take(1)
                .concatMap(CardReBindRetryDelay)
                .mergeWith(shared.skip(1).concatMap { Flowable.error<Nothing>(it) })
        }
}
