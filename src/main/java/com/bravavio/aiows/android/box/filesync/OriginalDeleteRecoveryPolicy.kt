/*
 * Decides whether a batch of device deletion intents can go ahead, given the current account, the
 * known deletion tasks and the stored import proofs. The result is one decision: prepare
 * regenerated intents, reuse existing tasks, or block with a reason. resolve first checks the
 * account, the intents and the task ids. It then walks the intents in order, either binding each
 * one to a single matching task or rebuilding it from a proof that can be read and verified. The
 * first failed check ends the whole batch with a single reason.
 */
package com.bravavio.aiows.android.box.filesync

import kotlin.coroutines.cancellation.CancellationException

object OriginalDeleteRecoveryPolicy {
    sealed interface Decision {
        data class Prepare(
            val intents: List<DeviceDeletionIntent>,
            val existingTasks: List<DeviceDeletionTask>
        ) : Decision

        /**
         * Returned when every intent is covered by a task, so nothing has to be regenerated.
         */
        data class Existing(val tasks: List<DeviceDeletionTask>) : Decision
        data class Blocked(val reason: Reason) : Decision
    }

    enum class Reason {
        ACCOUNT_CHANGED,
        INVALID_INTENT,
        MISSING_TASK,
        TASK_MISMATCH,
        AMBIGUOUS_TASK,
        RETIRED_CONFIRMATION,
        PROOF_UNAVAILABLE,
        PROOF_MISMATCH,
        COPY_UNAVAILABLE
    }

    suspend fun resolve(
        originalAccount: DeviceDeletionAccount,
        currentAccount: DeviceDeletionAccount,
        originals: List<DeviceDeletionIntent>,
        evidence: Map<String, FrozenImportProofEvidence>,
        knownTaskIds: Set<String>,
        tasks: List<DeviceDeletionTask>,
        readProof: suspend (String, String) -> DeviceImportProof?,
        verifies: (DeviceImportProof, DeviceDeletionAccount) -> Boolean
    ): Decision {
        // The two accounts must be equal, with a non-blank owner fingerprint and a generation of
        // zero or more.
        if (
            originalAccount != currentAccount ||
            originalAccount.ownerFingerprint.isBlank() ||
            originalAccount.generation < 0L
        ) return Decision.Blocked(Reason.ACCOUNT_CHANGED)
        if (originals.isEmpty() || originals.any { !it.valid() }) {
            return Decision.Blocked(Reason.INVALID_INTENT)
        }
        // Each intent must target a distinct device file key; two intents with the same key fail
        // with INVALID_INTENT.
        if (originals.map { it.target.deviceFileKey }.distinct().size != originals.size) {
            return Decision.Blocked(Reason.INVALID_INTENT)
        }
        if (tasks.map { it.id }.distinct().size != tasks.size) {
            return Decision.Blocked(Reason.AMBIGUOUS_TASK)
        }
        // Every known id must be present in tasks, and every known task must match at least one
        // intent.
        knownTaskIds.forEach { id ->
            if (tasks.none { it.id == id }) return Decision.Blocked(Reason.MISSING_TASK)
        }
        val knownTasks = tasks.filter { it.id in knownTaskIds }
        knownTasks.forEach { task ->
            if (originals.none { task.matches(it, originalAccount) }) {
                return Decision.Blocked(Reason.TASK_MISMATCH)
            }
        }
        val existingWork = mutableListOf<DeviceDeletionTask>()
        val regenerated = mutableListOf<DeviceDeletionIntent>()
        try {
            // Known tasks that match take priority, and any matching task is the fallback. If a
            // known task and an unknown task both match, only the known one is counted, so the
            // intent is not ambiguous.
            originals.forEach { original ->
                val matchingTasks = tasks
                    .filter { it.id in knownTaskIds && it.matches(original, originalAccount) }
                    .ifEmpty { tasks.filter { it.matches(original, originalAccount) } }
                if (matchingTasks.size > 1) return Decision.Blocked(Reason.AMBIGUOUS_TASK)
                val task = matchingTasks.singleOrNull()
                if (task != null) {
                    if (!task.isValid()) return Decision.Blocked(Reason.TASK_MISMATCH)
                    if (task.retired()) return Decision.Blocked(Reason.RETIRED_CONFIRMATION)
                    // A known task past QUEUED or AWAITING_TRASH is kept as is, and no proof is
                    // read for it.
                    if (
                        task.id in knownTaskIds &&
                        task.phase != DeviceDeletionPhase.AWAITING_TRASH &&
                        task.phase != DeviceDeletionPhase.QUEUED
                    ) {
                        existingWork += task
                        return@forEach
                    }
                    // matches has already required task.proofId to equal the intent's proof id or
                    // its pin id, so the value is non-null here.
                    val proof = readProof(requireNotNull(task.proofId), originalAccount.ownerFingerprint)
                        ?: return Decision.Blocked(Reason.PROOF_UNAVAILABLE)
                    // Frozen evidence is always looked up by the intent's proof id, even when the
                    // task points at the pin.
                    val frozen = evidence[original.proofId]
                    if (
                        !proof.matches(original, originalAccount) ||
                        proof.id != task.proofId ||
                        frozen == null ||
                        !frozen.matches(proof)
                    ) return Decision.Blocked(Reason.PROOF_MISMATCH)
                    if (!verifies(proof, originalAccount)) {
                        return Decision.Blocked(Reason.COPY_UNAVAILABLE)
                    }
                    existingWork += task
                    return@forEach
                }
                // No task matched, so any other task for this owner whose phase occupies the same
                // file blocks the rebuild.
                if (
                    tasks.any {
                        it.ownerFingerprint == originalAccount.ownerFingerprint &&
                            it.target.sameFile(original.target) &&
                            it.phase.occupiesFile
                    }
                ) return Decision.Blocked(Reason.TASK_MISMATCH)
                val frozen = evidence[original.proofId]
                    ?: return Decision.Blocked(Reason.PROOF_MISMATCH)
                // The original proof and the pinned copy may each be absent, but any one that is
                // read must agree with the intent and with the frozen evidence.
                val retainedOriginal = readProof(original.proofId, originalAccount.ownerFingerprint)
                if (
                    retainedOriginal != null &&
                    (
                        retainedOriginal.id != original.proofId ||
                            !retainedOriginal.matches(original, originalAccount) ||
                            !frozen.matches(retainedOriginal)
                        )
                ) return Decision.Blocked(Reason.PROOF_MISMATCH)
                val pinned = readProof(original.intendedPinId(), originalAccount.ownerFingerprint)
                if (
                    pinned != null &&
                    (
                        !pinned.matches(original, originalAccount) ||
                            pinned.id != original.intendedPinId() ||
                            !frozen.matches(pinned)
                        )
                ) return Decision.Blocked(Reason.PROOF_MISMATCH)
                // The original proof is preferred over the pin when both verify, and the rebuilt
                // intent carries the id of the proof it chose.
                val usable = retainedOriginal?.takeIf { proof -> verifies(proof, originalAccount) }
                    ?: pinned?.takeIf { proof -> verifies(proof, originalAccount) }
                if (usable != null) {
                    regenerated += original.copy(proofId = usable.id)
                    return@forEach
                }
                // Nothing was read gives PROOF_UNAVAILABLE; a proof was read but none verified
                // gives COPY_UNAVAILABLE.
                val blocker = if (retainedOriginal == null && pinned == null) {
                    Reason.PROOF_UNAVAILABLE
                } else {
                    Reason.COPY_UNAVAILABLE
                }
                return Decision.Blocked(blocker)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine still stops instead of the cancel
            // being reported as a missing proof.
            throw e
        } catch (e: Exception) {
            // Any failure while reading or checking proofs counts as an unavailable proof
            return Decision.Blocked(Reason.PROOF_UNAVAILABLE)
        }
        // Prepare also carries any tasks that were kept, so both groups are returned together.
        return if (regenerated.isEmpty()) {
            Decision.Existing(existingWork)
        } else {
            Decision.Prepare(regenerated, existingWork)
        }
    }

    /**
     * Card ids must be present, non-blank and unique, and the target must not already have an
     * import owner.
     */
    private fun DeviceDeletionIntent.valid(): Boolean =
        target.isValid() &&
            proofId.isNotBlank() &&
            !targetHasImportOwner &&
            cardIds.isNotEmpty() &&
            cardIds.all { it.isNotBlank() } &&
            cardIds.distinct().size == cardIds.size

    /**
     * For proof id "p1" this gives "deletion-copy-p1".
     */
    private fun DeviceDeletionIntent.intendedPinId(): String =
        "deletion-copy-$proofId"

    /**
     * Card ids are compared as sets, so their order does not matter. Only CARD_TRASH tasks from
     * the same account generation can match.
     */
    private fun DeviceDeletionTask.matches(
        original: DeviceDeletionIntent,
        account: DeviceDeletionAccount
    ): Boolean =
        ownerFingerprint == account.ownerFingerprint &&
            accountGeneration == account.generation &&
            source == DeviceDeletionSource.CARD_TRASH &&
            target == original.target &&
            (proofId == original.proofId || proofId == original.intendedPinId()) &&
            cards.map { it.cardId }.toSet() == original.cardIds.toSet()

    /**
     * A cancelled task, a task blocked by a card operation, or a task with any card being restored
     * counts as retired.
     */
    private fun DeviceDeletionTask.retired(): Boolean =
        phase == DeviceDeletionPhase.CANCELLED ||
            block == DeviceDeletionBlock.CARD_OPERATION ||
            cards.any { card ->
                card.state == DeviceDeletionCardState.RESTORING ||
                    card.state == DeviceDeletionCardState.RESTORED
            }

    /**
     * Only two proofs are accepted: the intent's own proof, which must have no source, or its pin,
     * whose source must point back to the intent's proof id.
     */
    private fun DeviceImportProof.matches(
        intent: DeviceDeletionIntent,
        account: DeviceDeletionAccount
    ): Boolean =
        isValid() &&
            ownerFingerprint == account.ownerFingerprint &&
            target == intent.target &&
            (
                (id == intent.proofId && sourceProofId == null) ||
                    (id == intent.intendedPinId() && sourceProofId == intent.proofId)
                )
}
