/*
 * Cancels the wrapped future whenever the handler is invoked, for any cause including null,
 * without interrupting a task already running.
 */
package com.bravavio.aiows.android.upload

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CompletionHandler

internal class CancelFutureHandler<T>(
    private val future: ListenableFuture<T>,
) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        future.cancel(false)
    }
}
