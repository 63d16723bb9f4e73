package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
    private val newId: () -> String,
) {
    /**
     * Serializes each load-then-save so two calls cannot overwrite each other's changes.
     */
    private val mutex = Mutex()

    // Re-queues NOT_DELETED tasks as fresh tasks, but only if every id is known, still belongs to the
    // current account generation, is not blocked by a card operation and no task occupies its file.
    suspend fun retryConfirmed(
        ids: Set<String>,
        expectedAccount: DeviceDeletionAccount,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        // An empty id set is rejected with the same reason as an account mismatch.
        if (current != expectedAccount || ids.isEmpty()) {
            return@withLock DeviceDeletionChange.Rejected("account_changed")
        }
        val all = load()
        val selected = all.filter { it.id in ids }
        // All or nothing: an unknown id makes selected smaller than ids, and a single ineligible
        // task or occupied file rejects the whole batch.
        if (selected.size != ids.size || selected.any { task ->
                task.phase != DeviceDeletionPhase.NOT_DELETED
                    || task.block == DeviceDeletionBlock.CARD_OPERATION
                    || task.accountGeneration != current.generation
                    || all.any { holder ->
                        holder.phase.occupiesFile && holder.target.sameFile(task.target)
                    }
            }
        ) {
            return@withLock DeviceDeletionChange.Rejected("retry_not_authorized")
        }
        // All retried tasks share this one timestamp.
        val retryNow = now()
        val changes = selected.map { old ->
            old.copy(
                id = newId(),
                createdAtMillis = retryNow,
                updatedAtMillis = retryNow,
                phase = DeviceDeletionPhase.QUEUED,
                block = null,
                cancelGeneration = 0,
                ackCode = null,
                attemptId = null,
            )
        }
        save(current, all, changes)
    }

    suspend fun cancel(taskId: String): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        val all = load()
        val task = all.firstOrNull { it.id == taskId } ?: return@withLock DeviceDeletionChange.Rejected("missing_task")
        // Once the phase may have sent the deletion, cancelling cannot undo it, so the caller gets
        // TooLate and nothing changes.
        if (task.phase.mayHaveSent) return@withLock DeviceDeletionChange.TooLate
        if (!task.phase.occupiesFile) {
            // A task that no longer occupies its file is reported as applied without saving
            // anything.
            return@withLock DeviceDeletionChange.Applied(listOf(task))
        }
        save(
            current,
            all,
            listOf(
                task.copy(
                    phase = DeviceDeletionPhase.CANCELLED,
                    cancelGeneration = task.cancelGeneration + 1,
                    updatedAtMillis = now(),
                )
            ),
        )
    }

}
