package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
    private val newId: () -> String,
) {
    /**
     * Serialises sendOnce so each load-check-save sequence runs without interleaving.
     */
    private val mutex = Mutex()
    @Volatile private var persistenceUnsafe = false

    /**
     * Checks a queued deletion task against the current account, its card states
     * and any conflicting device, saves it as sending, hands it to [write] and
     * reports the outcome.
     */
    suspend fun sendOnce(
        taskId: String,
        expectedCancelGeneration: Long,
        gate: () -> DeviceDeletionSendGate,
        write: (DeviceDeletionTask) -> Boolean,
    ): DeviceDeletionChange = mutex.withLock {
        // Refuse every send while persistence is marked unsafe.
        if (persistenceUnsafe) {
            return DeviceDeletionChange.Rejected(reason = "persistence_unsafe")
        }
        val beforeAccount = account()
            ?: return DeviceDeletionChange.Rejected(reason = "account_closed")
        val before = load()
        val task = before.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected(reason = "missing_task")
        val cardDeletionReady = if (
            task.source == DeviceDeletionSource.CARD_TRASH
        ) {
            // A CARD_TRASH task needs at least one TRASHED card and no card outside TRASHED or
            // REJECTED, so an empty card list is never ready.
            task.cards.any { it.state == DeviceDeletionCardState.TRASHED } &&
                task.cards.all {
                    it.state == DeviceDeletionCardState.TRASHED ||
                        it.state == DeviceDeletionCardState.REJECTED
                }
        } else {
            true
        }
        if (
            task.phase != DeviceDeletionPhase.QUEUED ||
            task.block == DeviceDeletionBlock.CARD_OPERATION ||
            task.cancelGeneration != expectedCancelGeneration ||
            task.accountGeneration != beforeAccount.generation ||
            !cardDeletionReady
        ) {
            return DeviceDeletionChange.Rejected(reason = "not_authorized")
        }
        // Any task for the same device type and MAC (case-insensitive) whose phase may already
        // have sent blocks this send until it is reconciled.
        val conflict = before.any {
            it.phase.mayHaveSent &&
                it.target.deviceType == task.target.deviceType &&
                it.target.deviceMac.equals(task.target.deviceMac, ignoreCase = true)
        }
        if (conflict) {
            return DeviceDeletionChange.Rejected(
                reason = "device_needs_reconciliation",
            )
        }
        val gateSnapshot = gate()
        if (!permits(task, gateSnapshot, beforeAccount)) {
            val target = listOf(
                task.copy(
                    updatedAt = now(),
                    block = gateSnapshot.block ?: DeviceDeletionBlock.IDENTITY,
                ),
            )
            val blocked = save(
                expectedAccount = beforeAccount,
                all = before,
                changes = target,
            )
            return blocked
        }
        val sending = task.copy(
            updatedAt = now(),
            phase = DeviceDeletionPhase.SENDING,
            block = null,
            sendId = newId(),
            sessionEpoch = requireNotNull(gateSnapshot.scope).sessionEpoch,
        )
        val persistedSend = save(
            expectedAccount = beforeAccount,
            all = before,
            changes = listOf(sending),
        )
        // If the SENDING record is not saved, write is never called.
        if (persistedSend !is DeviceDeletionChange.Applied) return persistedSend

        // Recheck account, gate and scope after the SENDING mark and
        // immediately before the external write.
        val gateAgain = gate()
        if (
            beforeAccount != account() ||
            !permits(task, gateAgain, beforeAccount) ||
            gateAgain.scope != gateSnapshot.scope
        ) {
            // A failed recheck puts the original task back with a block, replacing the SENDING
            // record.
            return save(
                expectedAccount = beforeAccount,
                all = merge(before, listOf(sending)),
                changes = listOf(
                    task.copy(
                        updatedAt = now(),
                        block = gateAgain.block ?: DeviceDeletionBlock.IDENTITY,
                    ),
                ),
            )
        }
        val accepted = try {
            write(sending)
        } catch (e: Exception) {
            false
        }
        if (!accepted) {
            // A write that returns false or throws is not requeued. It moves to RECONCILING, so
            // the same device stays blocked by the conflict check.
            return save(
                expectedAccount = beforeAccount,
                all = merge(before, listOf(sending)),
                changes = listOf(
                    sending.copy(
                        updatedAt = now(),
                        phase = DeviceDeletionPhase.RECONCILING,
                    ),
                ),
            )
        }
        // An accepted write leaves the persisted task in SENDING.
        return persistedSend
    }

}
