/*
 * Ignores the incoming error and always returns a single timer of 10000 ms on the Android main
 * thread, giving a fixed retry delay.
 */
package com.bravavio.aiows.android.box.filesync

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.TimeUnit

import org.reactivestreams.Publisher

internal object GetCardForReBindRetryDelay : Function<Throwable, Publisher<out Long>> {

    override fun apply(error: Throwable): Publisher<out Long> {
        return Flowable.timer(10000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
    }
}
