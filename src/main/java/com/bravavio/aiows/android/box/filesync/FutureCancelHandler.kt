/*
 * Cancels the wrapped future when invoked; false leaves an already running task uninterrupted.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.common.util.concurrent.ListenableFuture

class FutureCancelHandler(
    private val future: ListenableFuture<*>
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        future.cancel(false)
    }
}
