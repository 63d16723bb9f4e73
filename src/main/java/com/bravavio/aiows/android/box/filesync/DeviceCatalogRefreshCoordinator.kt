/*
 * Serialises catalog refreshes. Requests merge into one pending entry, and a single coroutine
 * drains that entry, so at most one refresh runs at a time and a burst of requests collapses into
 * the highest-ranked trigger. All shared state is guarded by one lock, while refresh and guard
 * calls run outside it. While refresh is suspended, new requests are dropped and the running drain
 * is cancelled until the suspended action returns.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal class DeviceCatalogRefreshCoordinator(
    private val scope: CoroutineScope,
    private val onSettled: () -> Unit = {},
    private val refresh: suspend (DeviceCatalogRefreshTrigger) -> Unit,
) {
    private val lock = Any()
    // The draining coroutine, if any. Only request and the drain's own finally block launch one.
    private var activeJob: Job? = null
    // The single merged request waiting to run; null means nothing is queued.
    private var pending: Pending? = null
    // Depth of nested suspensions. While it is above zero, requests are discarded and no drain is
    // relaunched.
    private var suspensionCount = 0

    fun request(
        trigger: DeviceCatalogRefreshTrigger,
        stillCurrent: (() -> Boolean)? = null,
    ) {
        val guard = stillCurrent
        synchronized(lock) {
            if (suspensionCount > 0) return
            val current = pending
            // Guards only accumulate while every queued request carried one;
            // an unguarded request makes the merged refresh unconditional.
            val nextGuards = when {
                guard == null -> null
                // E.g. guarded requests A then B give [A, B]. A later unguarded request sets the
                // guards to null, and any guarded request after that keeps them null.
                current == null || current.guards != null -> (current?.guards.orEmpty() + guard)
                else -> null
            }
            pending = Pending(
                trigger = merge(current?.trigger, trigger),
                guards = nextGuards,
            )
            // A running drain takes the new pending entry in its loop, so no second coroutine is
            // started.
            if (activeJob?.isActive == true) return
            activeJob = scope.launch { drain() }
        }
    }

    fun isActive(): Boolean = synchronized(lock) { activeJob?.isActive == true }

    suspend fun <T> withRefreshSuspended(action: suspend () -> T): T {
        // Counted before cancelling, so requests made during the cancel are dropped and the
        // drain's finally block does not relaunch.
        synchronized(lock) { suspensionCount += 1 }
        try {
            cancelAndClear()
            return action()
        } finally {
            synchronized(lock) { suspensionCount -= 1 }
        }
    }

    suspend fun cancelAndClear() {
        val current = synchronized(lock) {
            pending = null
            activeJob
        }
        // Joins outside the lock, because the cancelled drain's finally block needs the lock.
        current?.cancelAndJoin()
        synchronized(lock) {
            // A drain relaunched by the old drain's finally block in the meantime is left in
            // place.
            if (activeJob === current) {
                activeJob = null
            }
        }
    }

    private suspend fun drain() {
        // Kept so the finally block clears activeJob only while it still names this coroutine.
        val currentJob = currentCoroutineContext()[Job]
        try {
            while (true) {
                val next = synchronized(lock) {
                    pending.also { pending = null }
                } ?: break
                // The refresh is skipped only when every guard returns false.
                if (next.guards != null && next.guards.none { it() }) {
                    continue
                }
                refresh(next.trigger)
            }
        } finally {
            synchronized(lock) {
                if (activeJob === currentJob) {
                    activeJob = null
                }
                // Pick up requests that arrived after the loop had finished.
                if (pending != null && activeJob == null && suspensionCount == 0) {
                    activeJob = scope.launch { drain() }
                }
            }
            // Runs after each drain ends, whether it finished, threw or was cancelled, and always
            // outside the lock.
            onSettled()
        }
    }

    // RECORDING_STOPPED outranks READY, which outranks any other trigger.
    private fun merge(
        current: DeviceCatalogRefreshTrigger?,
        incoming: DeviceCatalogRefreshTrigger,
    ): DeviceCatalogRefreshTrigger = when {
        // E.g. pending FOREGROUND then incoming READY gives READY; a later RECORDING_STOPPED
        // replaces it and is never downgraded.
        current == DeviceCatalogRefreshTrigger.RECORDING_STOPPED ||
            incoming == DeviceCatalogRefreshTrigger.RECORDING_STOPPED ->
            DeviceCatalogRefreshTrigger.RECORDING_STOPPED
        current == DeviceCatalogRefreshTrigger.READY ||
            incoming == DeviceCatalogRefreshTrigger.READY ->
            DeviceCatalogRefreshTrigger.READY
        else -> incoming
    }

    private data class Pending(
        val trigger: DeviceCatalogRefreshTrigger,
        val guards: List<() -> Boolean>?,
    )
}
