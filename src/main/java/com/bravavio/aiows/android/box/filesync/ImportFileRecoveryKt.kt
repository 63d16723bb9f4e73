@file:JvmName("ImportFileRecoveryKt")

package com.bravavio.aiows.android.box.filesync

/**
 * Releases the deferred MR20 batch once the transport exit is confirmed and no transfer is active,
 * provided the same attempt still owns the task and has pending file recoveries for it.
 */
suspend fun settleMr20DeferredBatchAfterExit(
    identity: ImportTaskIdentity,
    transportExitConfirmed: Boolean,
    repository: ImportTaskRepository,
    runtimeHasActiveTransfer: () -> Boolean,
    nowMs: Long,
    onReleased: () -> Unit
): Boolean {
    val envelope = repository.snapshot() ?: return false
    // With no current task there is nothing left to release, so this counts as settled.
    val currentTask = envelope.task ?: return true
    // A newer attempt or account epoch owns the task, so this caller must not release it.
    if (!identity.sameAttempt(ImportTaskIdentity.of(envelope.accountEpoch, currentTask))) {
        return false
    }
    // Without pending recoveries for this task, nothing is deferred and it is already settled.
    if (envelope.pendingFileRecoveries.none { it.sourceTaskId == currentTask.taskId }) {
        return true
    }
    // Release waits until the transport exit is confirmed and no transfer is running; false lets
    // the caller retry later.
    if (!transportExitConfirmed || runtimeHasActiveTransfer()) {
        return false
    }
    val mutation = ImportFileRecoveryMutation.FinishReleasedBatch(
        identity = identity,
        expectedTask = currentTask,
        runtimeReleased = true,
        nowMs = nowMs
    )
    // onReleased runs only when the repository actually applied the mutation.
    return when (repository.apply(mutation)) {
        is ImportTaskApplyResult.Applied -> {
            onReleased()
            true
        }

        else -> false
    }
}
