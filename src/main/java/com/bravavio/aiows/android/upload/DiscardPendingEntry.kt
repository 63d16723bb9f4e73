/*
 * Discards a pending phone card's audio after re-checking the journal against the confirmation.
 * Exactly one journal entry with the same audio must still carry the expected card id and prepared
 * cloud card. The frozen source is then deleted through the retired upload task, or under a
 * pending discard reservation when no task was confirmed.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal suspend fun PhoneUploadDiscard.discardPendingEntry(
    entry: PendingPhoneCard,
    confirmation: PhonePendingDiscardConfirmation,
    epoch: AccountEpochToken,
    notifyHome: Boolean
): Boolean {
    val journal = PendingPhoneCards.journal(context)
    // More than one entry with the same audio counts as no match.
    val current = journal.entries(entry.owner).singleOrNull { it.sameAudio(entry) }
        ?: return false
    // If the card id or the prepared cloud card differs from what the confirmation recorded,
    // nothing is deleted.
    if (
        current.cardId != entry.cardId ||
        journal.pendingPreparedCard(current) != confirmation.cloudCardId
    ) {
        return false
    }
    val uploadManager = AudioUploadManager.getInstance(context)
    val task = confirmation.task
    // Both branches pass the entry as pendingSnapshot and the cloud card id as snapshotCardId.
    // They differ only in whether a task entity is supplied.
    return if (task != null) {
        uploadManager.withRetiredDiscardTask(task) { entity ->
            deleteFrozenSource(
                epoch = epoch,
                sessionId = entry.sessionId,
                path = confirmation.canonicalPath,
                size = entry.fileSize,
                hash = confirmation.sha256,
                snapshotCardId = confirmation.cloudCardId,
                task = entity,
                pendingSnapshot = entry,
                notifyHome = notifyHome
            )
        } ?: false
    } else {
        // As with the task branch, a null result from the wrapper becomes false.
        uploadManager.withPendingDiscardReservation(entry, confirmation.cloudCardId, epoch) {
            deleteFrozenSource(
                epoch = epoch,
                sessionId = entry.sessionId,
                path = confirmation.canonicalPath,
                size = entry.fileSize,
                hash = confirmation.sha256,
                snapshotCardId = confirmation.cloudCardId,
                task = null,
                pendingSnapshot = entry,
                notifyHome = notifyHome
            )
        } ?: false
    }
}
