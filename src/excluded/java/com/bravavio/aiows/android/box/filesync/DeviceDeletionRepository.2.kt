package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
) {
    /**
     * Every change is a load-modify-save under this lock, so concurrent calls cannot save over
     * each other's edits.
     */
    private val mutex = Mutex()

    suspend fun setBlock(taskId: String, block: DeviceDeletionBlock?): DeviceDeletionChange = mutex.withLock {
        // With no account, nothing is loaded or saved.
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // Only tasks that still hold the file and are not busy with a card operation can be blocked.
        if (!task.phase.occupiesFile || task.block == DeviceDeletionBlock.CARD_OPERATION) {
            return DeviceDeletionChange.Rejected("not_pending")
        }
        // A null block lifts an existing one.
        val changed = task.copy(
            updatedAt = now(),
            block = block,
        )
        save(activeAccount, snapshot, listOf(changed))
    }

    suspend fun markReconciling(taskId: String, attemptId: String): DeviceDeletionChange = mutex.withLock {
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // A mismatched attempt id means another attempt has taken over, so a late caller cannot
        // move the task into RECONCILING.
        if (!task.phase.mayHaveSent || task.attemptId != attemptId) {
            return DeviceDeletionChange.Rejected("stale_attempt")
        }
        val changed = task.copy(
            phase = DeviceDeletionPhase.RECONCILING,
            updatedAt = now(),
        )
        save(activeAccount, snapshot, listOf(changed))
    }

    suspend fun confirmAlreadyAbsent(
        taskId: String,
        evidence: DeviceDeletionCatalogEvidence,
        sessionEpoch: Long,
    ): DeviceDeletionChange = mutex.withLock {
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // Absence is accepted only for a task still QUEUED and not in a card operation, whose
        // evidence for this session epoch reconciles to ABSENT.
        if (
            task.phase != DeviceDeletionPhase.QUEUED ||
            task.block == DeviceDeletionBlock.CARD_OPERATION ||
            task.reconcile(evidence, sessionEpoch) != DeviceDeletionReconciliation.ABSENT
        ) {
            return DeviceDeletionChange.Rejected("absence_not_confirmed")
        }
        // Any block is cleared on the way to DELETED.
        save(
            expectedAccount = activeAccount,
            all = snapshot,
            changes = listOf(
                task.copy(
                    phase = DeviceDeletionPhase.DELETED,
                    updatedAt = now(),
                    block = null,
                )
            ),
        )
    }
}
