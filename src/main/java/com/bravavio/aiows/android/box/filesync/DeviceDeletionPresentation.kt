/*
 * Turns deletion tasks into UI decisions: a combined result for a set of card-trash tasks, whether
 * the status area shows, whether the task page closes, which task leads, and which string resource
 * labels it. Every function is pure over the list it is given, with no shared state.
 * shouldCloseTaskPage calls shouldShowStatus, so anything that keeps the status visible also keeps
 * the page open, even when all entry tasks are DELETED.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R

object DeviceDeletionPresentation {
    enum class CardResultState { PENDING, NOT_SCHEDULED, NOT_DELETED, DELETED }

    fun cardResultState(
        tasks: List<DeviceDeletionTask>,
        ids: Set<String>,
        account: DeviceDeletionAccount,
    ): CardResultState {
        // Only CARD_TRASH tasks that match both the account's owner fingerprint and its current
        // generation count, so tasks from an older generation are ignored.
        val related = tasks.filter {
            it.id in ids &&
                it.ownerFingerprint == account.ownerFingerprint &&
                it.accountGeneration == account.generation &&
                it.source == DeviceDeletionSource.CARD_TRASH
        }
        // A cancelled task with no attemptId is reported as NOT_SCHEDULED, and this check must run
        // before the broader check below, which would also catch it.
        if (related.any { it.phase == DeviceDeletionPhase.CANCELLED && it.attemptId == null }) {
            return CardResultState.NOT_SCHEDULED
        }
        if (related.any {
                it.phase == DeviceDeletionPhase.NOT_DELETED ||
                    it.phase == DeviceDeletionPhase.CANCELLED
            }
        ) {
            return CardResultState.NOT_DELETED
        }
        // Example: ids {a, b} with only a related and DELETED gives 1 != 2, so the result is
        // PENDING; empty ids also give PENDING.
        return if (ids.isNotEmpty() &&
            related.size == ids.size &&
            related.all { it.phase == DeviceDeletionPhase.DELETED }
        ) {
            CardResultState.DELETED
        } else {
            CardResultState.PENDING
        }
    }

    fun shouldShowStatus(
        tasks: List<DeviceDeletionTask>,
        storageFailed: Boolean,
    ): Boolean {
        // A storage failure forces the status to show even when the task list is empty.
        if (storageFailed) return true
        return tasks.any { task ->
            task.phase.occupiesFile ||
                task.phase == DeviceDeletionPhase.NOT_DELETED ||
                (
                    task.source == DeviceDeletionSource.CARD_TRASH &&
                        task.phase == DeviceDeletionPhase.CANCELLED
                    )
        }
    }

    fun shouldCloseTaskPage(
        tasks: List<DeviceDeletionTask>,
        entryTaskIds: Set<String>,
        storageFailed: Boolean,
    ): Boolean = entryTaskIds.isNotEmpty() &&
        !shouldShowStatus(tasks, storageFailed) &&
        entryTaskIds.all { id -> tasks.any { it.id == id && it.phase == DeviceDeletionPhase.DELETED } }

    /**
     * sortedWith is stable: tasks whose phase mayHaveSent come first, then those whose phase
     * occupiesFile, and ties keep list order; an empty list gives null.
     */
    fun primary(tasks: List<DeviceDeletionTask>): DeviceDeletionTask? = tasks.sortedWith(
        compareBy<DeviceDeletionTask> { !it.phase.mayHaveSent }
            .thenBy { !it.phase.occupiesFile }
    ).firstOrNull()

    fun label(task: DeviceDeletionTask, connected: Boolean): Int = when (task.phase) {
        DeviceDeletionPhase.SENDING -> R.string.card_source_sending
        DeviceDeletionPhase.RECONCILING -> R.string.card_source_reconciling
        DeviceDeletionPhase.DELETED -> R.string.card_source_deleted
        DeviceDeletionPhase.NOT_DELETED -> R.string.card_source_not_deleted
        DeviceDeletionPhase.CANCELLED -> R.string.card_source_cancelled
        // A CARD_OPERATION block wins even when offline; otherwise being offline hides the network
        // and import reasons.
        DeviceDeletionPhase.AWAITING_TRASH, DeviceDeletionPhase.QUEUED -> when {
            task.block == DeviceDeletionBlock.CARD_OPERATION ->
                R.string.card_source_blocked
            !connected -> R.string.card_source_waiting_offline
            task.block == DeviceDeletionBlock.NETWORK ->
                R.string.card_source_waiting_network
            task.block == DeviceDeletionBlock.IMPORT ->
                R.string.card_source_waiting_import
            task.block != null -> R.string.card_source_blocked
            else -> R.string.card_source_waiting
        }
    }
}
