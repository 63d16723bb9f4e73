/*
 * Holds one persisted device-file deletion request as an immutable record that callers replace
 * with returned copies. isValid checks that its fields agree with one another, and updateCard
 * applies one card's new state and derives the task phase from the resulting card set.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceDeletionTask(
    val id: String,
    val ownerFingerprint: String,
    val accountGeneration: Long,
    val target: DeviceDeletionTarget,
    val source: DeviceDeletionSource,
    val proofId: String?,
    val cards: List<DeviceDeletionCard>,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val confirmationVersion: Int = 1,
    val phase: DeviceDeletionPhase = DeviceDeletionPhase.AWAITING_TRASH,
    val block: DeviceDeletionBlock? = null,
    val cancelGeneration: Long = 0,
    val attemptId: String? = null,
    val attemptSessionEpoch: Long? = null,
    val homeRequestId: String? = null,
    val homeApiOrigin: String? = null
) {
    /**
     * Rules: card ids are non-blank and unique, CARD_TRASH tasks need at least one card and a
     * proofId, and any phase that may have sent a request needs an attemptId and a session epoch.
     */
    fun isValid(): Boolean =
        id.isNotBlank() && ownerFingerprint.isNotBlank() && accountGeneration >= 0 &&
            target.isValid() && source in DeviceDeletionSource.entries &&
            confirmationValid() &&
            cancelGeneration >= 0 &&
            cards.map(DeviceDeletionCard::cardId).distinct().size == cards.size &&
            cards.all { it.cardId.isNotBlank() && it.state in DeviceDeletionCardState.entries } &&
            (
                source != DeviceDeletionSource.CARD_TRASH ||
                    (cards.isNotEmpty() && !proofId.isNullOrBlank())
                ) &&
            (!phase.mayHaveSent || (!attemptId.isNullOrBlank() && attemptSessionEpoch != null))

    private fun confirmationValid(): Boolean {
        // Version 1 means neither home field is set. Setting exactly one of them fails both
        // branches.
        if (homeRequestId == null && homeApiOrigin == null) {
            return confirmationVersion == 1
        }
        // Version 2 needs both home fields, a CARD_TRASH source and a valid home request.
        return confirmationVersion == 2 &&
            source == DeviceDeletionSource.CARD_TRASH &&
            homeRequestId != null &&
            homeApiOrigin != null &&
            DeviceDeletionHomeRequest(homeRequestId, homeApiOrigin).isValid()
    }

    fun updateCard(
        cardId: String,
        state: DeviceDeletionCardState,
        nowMillis: Long
    ): DeviceDeletionTask {
        // An unknown card id or a phase that no longer occupies the file returns the same
        // instance, so callers can detect a no-op by identity.
        if (cards.none { it.cardId == cardId }) return this
        if (!phase.occupiesFile) return this
        val updated = cards.map { card ->
            if (card.cardId == cardId && card.state != DeviceDeletionCardState.RESTORED) {
                card.copy(state = state)
            } else {
                card
            }
        }
        return when {
            // While a card-operation block is set or a request may already have been sent, the
            // phase stays as it is and only the cards and timestamp change.
            block == DeviceDeletionBlock.CARD_OPERATION || phase.mayHaveSent ->
                copy(cards = updated, updatedAtMillis = nowMillis)
            // The checks run in priority order. Any restore cancels the task. Otherwise, any card
            // still awaiting trash holds the task in AWAITING_TRASH, and otherwise any trashed
            // card queues it. For example, cards [TRASHED, AWAITING_TRASH] stay AWAITING_TRASH,
            // and once the second card becomes TRASHED the task moves to QUEUED.
            updated.any { it.state == DeviceDeletionCardState.RESTORED } ->
                copy(cards = updated, updatedAtMillis = nowMillis, phase = DeviceDeletionPhase.CANCELLED)
            updated.any { it.state == DeviceDeletionCardState.AWAITING_TRASH } ->
                copy(
                    cards = updated,
                    updatedAtMillis = nowMillis,
                    phase = DeviceDeletionPhase.AWAITING_TRASH
                )
            updated.any { it.state == DeviceDeletionCardState.TRASHED } ->
                copy(cards = updated, updatedAtMillis = nowMillis, phase = DeviceDeletionPhase.QUEUED)
            else ->
                copy(cards = updated, updatedAtMillis = nowMillis, phase = DeviceDeletionPhase.CANCELLED)
        }
    }
}
