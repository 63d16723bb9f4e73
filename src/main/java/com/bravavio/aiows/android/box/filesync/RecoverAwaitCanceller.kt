/*
 * Callback that cancels the held future without interrupting a running task; the throwable it
 * receives is ignored.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.common.util.concurrent.ListenableFuture

private class RecoverAwaitCanceller(
    private val future: ListenableFuture<*>,
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        future.cancel(false)
    }
}
