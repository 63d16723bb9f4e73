package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serialized access to the stored deletion tasks of the current account. */
internal class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
    private val mutex: Mutex = Mutex(),
) {
    /** True only when the gate is unblocked and its scope matches the current account and this task's device. */
    private fun permits(
        task: DeviceDeletionTask,
        gate: DeviceDeletionSendGate,
        current: DeviceDeletionAccount,
    ): Boolean {
        val scope = gate.scope ?: return false
        // MAC addresses match regardless of letter case.
        return gate.block == null &&
            scope.account == current &&
            scope.deviceType == task.target.deviceType &&
            scope.deviceMac.equals(task.target.deviceMac, ignoreCase = true)
    }

    suspend fun reconcile(
        taskId: String,
        evidence: DeviceDeletionCatalogEvidence,
        currentSessionEpoch: Long,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        val all = load()
        val task = all.firstOrNull { it.id == taskId }
            ?: return@withLock DeviceDeletionChange.Rejected("missing_task")
        // Tasks in phases that cannot have sent anything are left unchanged.
        if (!task.phase.mayHaveSent) {
            return@withLock DeviceDeletionChange.Rejected("not_reconciling")
        }
        // Every outcome is stamped with now(). Only ABSENT and PRESENT clear the block. The other
        // two keep the task reconciling, with a block naming the cause.
        val changed = when (reconcile(task, evidence, currentSessionEpoch)) {
            DeviceDeletionReconciliation.ABSENT -> task.copy(phase = DeviceDeletionPhase.DELETED, block = null)
            DeviceDeletionReconciliation.PRESENT -> task.copy(phase = DeviceDeletionPhase.NOT_DELETED, block = null)
            DeviceDeletionReconciliation.CONFLICT -> task.copy(
                phase = DeviceDeletionPhase.RECONCILING,
                block = DeviceDeletionBlock.IDENTITY,
            )

            DeviceDeletionReconciliation.INCONCLUSIVE -> task.copy(
                phase = DeviceDeletionPhase.RECONCILING,
                block = DeviceDeletionBlock.CATALOG,
            )
        }.copy(updatedAt = now())
        save(current, all, listOf(changed))
    }

    private suspend fun changeCards(
        cardId: String,
        expectedAccount: DeviceDeletionAccount,
        includeSourceHistory: Boolean = false,
        change: (DeviceDeletionTask) -> DeviceDeletionTask,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        // A change prepared for one account is rejected once another account is current, instead
        // of being applied to that account's tasks.
        if (current != expectedAccount) {
            return@withLock DeviceDeletionChange.Rejected("account_changed")
        }
        val all = load()
        // Sources are gathered from every stored task, before the file-occupying filter, so a
        // holder that no longer occupies its file still widens the match to tasks on the same
        // file.
        val sources = all.filter { task -> task.cards.any { it.cardId == cardId } }.map { it.target }
        // File-occupying tasks holding the card, plus, when asked, those on the same file as a holder.
        val changes = all.filter { task ->
            task.phase.occupiesFile && (
                task.cards.any { it.cardId == cardId } ||
                    (includeSourceHistory && sources.any { it.sameFile(task.target) })
                )
        }.map(change)
        save(current, all, changes)
    }

}
