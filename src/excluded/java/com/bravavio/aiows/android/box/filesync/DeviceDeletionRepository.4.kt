package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
) {
    /**
     * Serializes each load-modify-save so concurrent card changes cannot overwrite one another's
     * saved tasks.
     */
    private val mutex = Mutex()

    // Marks the given cards as restoring on every file-occupying task that shares a file with them
    // (or matches one of the source keys), so in-flight deletions see the card operation.
    suspend fun barrierForCards(
        cardIds: Collection<String>,
        expectedAccount: DeviceDeletionAccount,
        rejectIfSending: Boolean,
        sourceKeys: Set<Pair<Int, String>> = emptySet(),
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        // Account checks happen under the lock, before loading, so nothing is loaded or saved for
        // a closed or switched account.
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        val target = all.filter { task -> task.cards.any { it.cardId in cardIds } }.map { it.target }
        // Widens from the cards' own tasks to every file-occupying task on the same file or source
        // key.
        val targets = all.filter { task ->
            task.phase.occupiesFile && (
                target.any { it.sameFile(task.target) } ||
                    (task.target.deviceType.apiValue to task.target.deviceFileKey) in sourceKeys
                )
        }
        // Rejection happens before any task is copied, so nothing is saved.
        if (rejectIfSending && targets.any { it.phase.mayHaveSent }) {
            return@withLock DeviceDeletionChange.Rejected("device_needs_reconciliation")
        }
        val changes = targets.map { task ->
            task.copy(
                cards = task.cards.map {
                    if (it.cardId in cardIds) it.copy(state = DeviceDeletionCardState.RESTORING) else it
                },
                block = DeviceDeletionBlock.CARD_OPERATION,
                cancelGeneration = task.cancelGeneration + 1,
                updatedAt = now(),
            )
        }
        save(current, all, changes)
    }

    /**
     * The default account is read at call time, not under the lock.
     */
    suspend fun cardRestored(cardId: String, expectedAccount: DeviceDeletionAccount? = account()) =
        changeCards(cardId, expectedAccount, includeSourceHistory = true) { task ->
            task.copy(
                cards = task.cards.map {
                    if (it.cardId == cardId) it.copy(state = DeviceDeletionCardState.RESTORED) else it
                },
                phase = if (task.phase.mayHaveSent) DeviceDeletionPhase.RECONCILING else DeviceDeletionPhase.CANCELLED,
                block = DeviceDeletionBlock.CARD_OPERATION,
                cancelGeneration = task.cancelGeneration + 1,
                updatedAt = now(),
            )
        }

}
