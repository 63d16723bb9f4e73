/*
 * Retry delay grows linearly with the attempt number.
 */
package com.bravavio.aiows.android.common.service

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

private object TranscriptPatchBackoff : Function<Int, Publisher<out Long>> {
    override fun apply(attempt: Int): Publisher<out Long> {
        // Attempt 3 waits 3000 ms.
        return Flowable.timer(attempt * 1000L, TimeUnit.MILLISECONDS)
    }
}
