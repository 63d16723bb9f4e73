package com.ralsanix.ai.box.sdk.ble

import java.util.concurrent.Executor

/**
 * Delivers listener callbacks through the given executor. Each listener change
 * publishes a new generation; a dispatch captures the current listener and
 * generation, and the work is dropped when it runs if either has changed, so work
 * accepted for `A` is never delivered after `A` was replaced.
 *
 * Delivery order is the executor's order. The callback runs outside the lock, so a
 * listener may enqueue follow-up work or replace itself without deadlocking; dispatch
 * to `A` targets that exact generation and cannot later reach a following listener `B`.
 */
internal class GenerationSerialDispatcher<T>(
    private val executor: Executor,
    private val onCallbackError: (Throwable) -> Unit,
) {
    private val lock = Any()
    private var generation = 0L
    private var listener: T? = null

    fun setListener(newListener: T?) = synchronized(lock) {
        // Bumping the generation also invalidates a listener that is set again to the same
        // instance.
        generation += 1L
        listener = newListener
    }

    fun dispatch(callback: (T) -> Unit) {
        val snapshot = synchronized(lock) {
            // With no listener, the callback is dropped and nothing is queued.
            val current = listener ?: return
            Snapshot(current, generation)
        }
        executor.execute {
            // Checked again on the executor thread, since the listener may change after
            // enqueueing.
            val stillCurrent = synchronized(lock) {
                generation == snapshot.generation && listener === snapshot.listener
            }
            if (stillCurrent) {
                try {
                    // Called outside the lock so the listener can call setListener or dispatch.
                    callback(snapshot.listener)
                } catch (error: Throwable) {
                    onCallbackError(error)
                }
            }
        }
    }

    private data class Snapshot<T>(val listener: T, val generation: Long)
}
