/*
 * Waits one second on the Android main thread before every retry of finishing and updating the
 * card. The attempt number is ignored, so every wait is the same.
 */
package com.bravavio.aiows.android.trans.view

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

internal object FinishAndUpdateCardRetryDelay : Function<Int, Publisher<out Long>> {
    override fun apply(attempt: Int): Publisher<out Long> {
        return Flowable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
    }
}
