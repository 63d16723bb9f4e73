/*
 * Turns a retry number into a one-shot timer of that many seconds. Retry 1 waits 1s and retry 2
 * waits 2s, which gives linear backoff.
 */
package com.bravavio.aiows.android.common.alibaba

import android.util.Log
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

internal object RetryDelayMapper : Function<Int, Publisher<out Long>> {
    override fun apply(retryCount: Int): Publisher<out Long> {
        Log.w("AlibabaNui", "startRealtimeMeeting retry #$retryCount")
        return Flowable.timer(retryCount.toLong(), TimeUnit.SECONDS)
    }
}
