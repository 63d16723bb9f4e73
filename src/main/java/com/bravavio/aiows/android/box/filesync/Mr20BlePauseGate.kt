package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hands a single pause request from a waiting caller to the side that performs the pause.
 *
 * At most one request is pending; a new request is rejected while the previous one is
 * still held.
 */
internal class Mr20BlePauseGate {
    /**
     * Holds the one request that has been offered but not yet claimed; null means the gate is
     * free.
     */
    private val pending = AtomicReference<Request?>(null)

    fun offer(request: Request): Boolean = pending.compareAndSet(null, request)
    fun hasPendingRequest(): Boolean = pending.get() != null

    suspend fun awaitDecision(request: Request, timeoutMs: Long): Boolean {
        withTimeoutOrNull(timeoutMs) { request.accepted.await() }?.let { return it }
        // Withdrawing succeeds only if no one has claimed the request yet; otherwise the claimer's
        // decision is awaited below.
        if (pending.compareAndSet(request, null)) {
            // Nobody claimed the request before the timeout, so it is withdrawn and rejected.
            request.accepted.complete(false)
            return false
        }
        // The request was already taken by `consume` or `rejectPending`; wait for the
        // decision it publishes.
        return request.accepted.await()
    }

    /**
     * Claims the pending request, if any, and runs its pause without cancellation.
     * [onAccepted] runs only when the pause succeeded. The outcome is published to the
     * waiting caller; a failure is published as an exception and rethrown.
     */
    suspend fun consume(onAccepted: () -> Unit) {
        // getAndSet makes claiming exclusive, so a timed-out awaitDecision and consume can never
        // both settle the same request.
        val request = pending.getAndSet(null) ?: return
        try {
            // Once claimed, the pause and its published outcome finish even if the consuming
            // coroutine is cancelled, so the waiter is never left hanging.
            withContext(NonCancellable) {
                val didPause = request.markPaused()
                if (didPause) onAccepted()
                request.accepted.complete(didPause)
            }
        } catch (exception: Throwable) {
            // A failure still completes the deferred, so awaitDecision rethrows it instead of
            // waiting forever.
            request.accepted.completeExceptionally(exception)
            throw exception
        }
    }

    fun rejectPending() {
        pending.getAndSet(null)?.accepted?.complete(false)
    }

    internal class Request(val markPaused: suspend () -> Boolean) {
        val accepted = CompletableDeferred<Boolean>()
    }
}
