package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 3 of 9 of the DeviceDeletionRepository class. This part holds the code that
// prepares card deletions under the mutex and records the result of a card trash decision.
// Used here, declared in other parts:
//   private suspend fun load(): List<DeviceDeletionTask>
//   private suspend fun save(expectedAccount: DeviceDeletionAccount, all: List<DeviceDeletionTask>, changes: List<DeviceDeletionTask>): DeviceDeletionChange
//   private fun merge(all: List<DeviceDeletionTask>, changed: List<DeviceDeletionTask>): List<DeviceDeletionTask>
//   suspend fun changeCards(cardId: String, expectedAccount: DeviceDeletionAccount?, rejectIfSending: Boolean (defaulted), transform: (DeviceDeletionTask) -> DeviceDeletionTask): DeviceDeletionChange
//   suspend fun barrierForCards(cardIds: Collection<String>, expectedAccount: DeviceDeletionAccount? = account(), rejectIfSending: Boolean = false, sourceKeys: Set<Pair<Int, String>> = emptySet()): DeviceDeletionChange
class DeviceDeletionRepository(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
    private val newId: () -> String,
    private val mutex: Mutex
) {
    suspend fun prepareCardDeletion(
        target: DeviceDeletionTarget,
        proofId: String,
        cardIds: List<String>,
        targetHasImportOwner: Boolean
    ): DeviceDeletionChange = prepareCardDeletions(
        intents = listOf(DeviceDeletionIntent(target, proofId, cardIds, targetHasImportOwner)),
        expectedAccount = account()
    )

    suspend fun prepareCardDeletions(
        intents: List<DeviceDeletionIntent>,
        expectedAccount: DeviceDeletionAccount?,
        homeRequest: DeviceDeletionHomeRequest? = null
    ): DeviceDeletionChange = mutex.withLock {
        // The account is read inside the lock, and a closed account is reported before any
        // mismatch.
        val current = account.invoke()
        if (current == null) return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        if (homeRequest != null && !homeRequest.isValid()) {
            return@withLock DeviceDeletionChange.Rejected("invalid_home_request")
        }
        val existing = load()
        val changed = mutableListOf<DeviceDeletionTask>()
        for (intent in intents) {
            val (target, proofId, cardIds, targetHasImportOwner) = intent
            if (!target.isValid() || proofId.isBlank() || cardIds.isEmpty() || cardIds.any(String::isBlank)) {
                // Any bad intent rejects the whole batch, and nothing is saved because save only
                // runs after the loop.
                return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            }
            if (targetHasImportOwner) return@withLock DeviceDeletionChange.Rejected("import_owner")
            // Merging in the tasks built earlier in this batch lets a later intent for the same
            // file find and extend them instead of creating a second owner.
            val owner = merge(existing, changed).firstOrNull { it.target.sameFile(target) && it.phase.occupiesFile }
            // The origins are compared only when both the owner and the request carry one.
            if (owner != null && homeRequest != null && owner.homeApiOrigin != null &&
                owner.homeApiOrigin != homeRequest.apiOrigin
            ) {
                return@withLock DeviceDeletionChange.Rejected("home_environment_changed")
            }
            // Only an unsent card-trash owner with the same target and proof, not blocked by a
            // card operation, may take more cards.
            if (owner != null && (owner.phase.mayHaveSent || owner.block == DeviceDeletionBlock.CARD_OPERATION || owner.source != DeviceDeletionSource.CARD_TRASH || owner.target != target || owner.proofId != proofId)) {
                return@withLock DeviceDeletionChange.Rejected("deletion_owner")
            }
            val time = now.invoke()
            val task = when {
                // If every card is already listed, the owner is reused as it is, with no new
                // updatedAt.
                owner != null && cardIds.all { id -> owner.cards.any { it.cardId == id } } -> owner
                // Adding cards sends the task back to AWAITING_TRASH.
                owner != null -> owner.copy(
                    cards = (owner.cards + cardIds.map(::DeviceDeletionCard)).distinctBy { it.cardId },
                    updatedAt = time,
                    phase = DeviceDeletionPhase.AWAITING_TRASH
                )
                else -> DeviceDeletionTask(
                    id = newId.invoke(),
                    accountFingerprint = current.ownerFingerprint,
                    generation = current.generation,
                    target = target,
                    source = DeviceDeletionSource.CARD_TRASH,
                    proofId = proofId,
                    cards = cardIds.distinct().map(::DeviceDeletionCard),
                    createdAt = time,
                    updatedAt = time,
                    if (homeRequest == null) 1 else 2,
                    homeRequestId = homeRequest?.id,
                    homeApiOrigin = homeRequest?.apiOrigin
                )
            }
            if (!task.isValid()) return@withLock DeviceDeletionChange.Rejected("invalid_task")
            // A task revised by a later intent keeps its id, so the earlier copy is dropped and
            // the batch holds one entry per task.
            changed.removeAll { it.id == task.id }
            changed += task
        }
        save(current, existing, changed)
    }

    suspend fun cardTrashResult(
        cardId: String,
        confirmed: Boolean,
        expectedAccount: DeviceDeletionAccount? = account.invoke()
    ): DeviceDeletionChange = changeCards(cardId, expectedAccount = expectedAccount) {
        it.updateCard(cardId, if (confirmed) DeviceDeletionCardState.TRASHED else DeviceDeletionCardState.REJECTED, now.invoke())
    }
}
