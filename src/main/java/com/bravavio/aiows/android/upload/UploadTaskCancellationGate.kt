/*
 * Coordinates one in-flight upload, cloud handoffs and discard reservations so that a task being
 * discarded is not claimed, handed off or inserted while conflicting work runs. Every mutating
 * entry point holds one mutex. reserveDiscard returns a Deferred that completes once no in-flight
 * upload or open handoff conflicts with the reservation, and the caller later calls
 * releaseDiscard. claimNext marks a single task as in flight until finish clears it.
 * isCancellationRequested reads the volatile fields without the lock.
 */
package com.bravavio.aiows.android.upload

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UploadTaskCancellationGate {
    private val mutex = Mutex()
    /**
     * Reassigned to new immutable maps rather than mutated, so isCancellationRequested can read a
     * consistent snapshot without the mutex.
     */
    @Volatile private var reserved: Map<String, UploadTaskEntity> = emptyMap()
    /**
     * Keyed by attemptId and only touched under the mutex.
     */
    private val cloudHandoffs = mutableMapOf<String, UploadTaskEntity>()
    private val discardWaiters = mutableMapOf<String, CompletableDeferred<Unit>>()
    /**
     * Holds at most one in-flight task; a null taskId means nothing is claimed.
     */
    @Volatile private var state = State()

    suspend fun reserveDiscard(task: UploadTaskEntity): Deferred<Unit>? = mutex.withLock {
        // A second discard that conflicts with an existing reservation, for example one with the
        // same card id, gets null and has nothing to wait on.
        if (reserved.values.any { candidate -> conflicts(candidate, task) }) return@withLock null
        reserved = reserved + (task.taskId to task)
        val activeSource = state.source
        // The flag is set even when the in-flight task has a different taskId but shares a card,
        // path or session with the reserved task.
        if (activeSource != null && conflicts(activeSource, task)) {
            state = state.copy(cancellationRequested = true)
        }
        CompletableDeferred<Unit>().also { waiter ->
            discardWaiters[task.taskId] = waiter
            // Completes the new waiter at once when nothing active conflicts.
            completeDiscardWaiters()
        }
    }

    suspend fun beginCloudHandoff(
        task: UploadTaskEntity,
        attemptId: String,
        persist: () -> Unit,
    ): Boolean = mutex.withLock {
        if (reserved.values.any { candidate -> conflicts(candidate, task) }) return@withLock false
        // Also refused when this task is the in-flight one and its cancellation was flagged.
        if (isCancellationRequested(task.taskId)) return@withLock false
        // A reused attemptId throws before persist runs, so persist happens only for a fresh
        // attempt.
        check(!cloudHandoffs.containsKey(attemptId))
        persist()
        cloudHandoffs[attemptId] = task
        true
    }

    suspend fun finishCloudHandoff(attemptId: String, settle: () -> Unit): Unit = mutex.withLock {
        try {
            settle()
        } finally {
            // The attempt is dropped even if settling failed, then any discard
            // it was fencing is woken.
            cloudHandoffs.remove(attemptId)
            completeDiscardWaiters()
        }
    }

    /**
     * Must run under the mutex because it reads the non-volatile cloudHandoffs and discardWaiters.
     */
    private fun completeDiscardWaiters() {
        reserved.forEach { (taskId, task) ->
            // A discard reservation completes only once neither the in-flight
            // upload nor any cloud handoff conflicts with the reserved task.
            if (
                (state.source?.let { source -> conflicts(source, task) } != true)
                && cloudHandoffs.values.none { source -> conflicts(source, task) }
            ) {
                discardWaiters[taskId]?.complete(Unit)
            }
        }
    }

    /**
     * Returns null if the task was never reserved; the waiter may still be incomplete.
     */
    suspend fun releaseDiscard(taskId: String): CompletableDeferred<Unit>? = mutex.withLock {
        reserved = reserved - taskId
        discardWaiters.remove(taskId)
    }

    suspend fun insertUnlessDiscarding(
        task: UploadTaskEntity,
        insert: suspend () -> Boolean,
    ): Boolean = mutex.withLock {
        if (reserved.values.any { candidate -> conflicts(candidate, task) }) return@withLock false
        insert()
    }

    /**
     * Example: owners "x" and null do not short-circuit, so equal card ids still conflict.
     */
    private fun conflicts(a: UploadTaskEntity, b: UploadTaskEntity): Boolean {
        // Rows with different non-blank owners never conflict. Otherwise two rows
        // conflict on the same task id, card id, local file path or recording session.
        val aOwner = a.uploadOwner
        val bOwner = b.uploadOwner
        if (
            !aOwner.isNullOrBlank()
            && !bOwner.isNullOrBlank()
            && aOwner != bOwner
        ) {
            return false
        }
        if (
            a.taskId == b.taskId
            || (a.cardId.isNotBlank() && a.cardId == b.cardId)
            || PhoneUploadFileIdentity.samePath(a.localFilePath, b.localFilePath)
        ) {
            return true
        }
        return !a.recordingSessionId.isNullOrBlank()
            && a.recordingSessionId == b.recordingSessionId
    }

    suspend fun claimNext(loadNext: suspend () -> UploadTaskEntity?): UploadTaskEntity? = mutex.withLock {
        // Only one task may be claimed at a time; callers get null while one is busy.
        if (state.taskId != null) return@withLock null
        val task = loadNext() ?: return@withLock null
        // A loaded row that conflicts with a pending discard is not claimed and stays where
        // loadNext found it.
        if (reserved.values.any { candidate -> conflicts(candidate, task) }) return@withLock null
        state = State(taskId = task.taskId, source = task)
        task
    }

    suspend fun cancelAndDelete(
        findTask: suspend () -> UploadTaskEntity?,
        deleteTask: suspend (String) -> Unit,
    ): CancellationResult? = mutex.withLock {
        val task = findTask() ?: return@withLock null
        val wasInFlight = state.taskId == task.taskId
        if (wasInFlight) {
            // The delete is performed while holding the same mutex claimNext()
            // uses, so claimNext can observe either the deleted row or this flag,
            // never a task ID that is already being deleted.
            state = state.copy(cancellationRequested = true)
        }
        deleteTask(task.taskId)
        CancellationResult(task.taskId, wasInFlight)
    }

    fun isCancellationRequested(taskId: String): Boolean {
        val currentState = state
        return reserved.containsKey(taskId)
            || (currentState.taskId == taskId && currentState.cancellationRequested)
    }

    suspend fun finish(taskId: String) = mutex.withLock {
        // A finish for a task that is no longer in flight is ignored, so it cannot clear a newer
        // claim.
        if (state.taskId == taskId) {
            state = State()
            completeDiscardWaiters()
        }
    }

    data class CancellationResult(
        val taskId: String,
        val wasInFlight: Boolean,
    )

    private data class State(
        val taskId: String? = null,
        val cancellationRequested: Boolean = false,
        val source: UploadTaskEntity? = null,
    )
}
