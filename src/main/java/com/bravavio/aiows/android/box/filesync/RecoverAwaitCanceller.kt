package com.bravavio.aiows.android.box.filesync

import com.google.common.util.concurrent.ListenableFuture

private class RecoverAwaitCanceller(
    private val thisAwait: ListenableFuture<*>,
) : Function1<Throwable?, Unit> {
    /**
     * Passes false on coroutine cancellation, so a running task is not interrupted.
     */
    override fun invoke(e: Throwable?) {
        thisAwait.cancel(false)
    }
}
