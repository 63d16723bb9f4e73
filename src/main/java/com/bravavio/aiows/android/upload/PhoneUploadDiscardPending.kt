package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal suspend fun discardPending(
    confirmation: PhonePendingDiscardConfirmation,
    discard: PhoneUploadDiscard,
    notifyHome: Boolean
): Boolean {
    val entry = confirmation.entry
    val epoch = confirmation.epoch
    // Bail out before taking discard access if the account epoch has already moved on.
    if (!discard.current(epoch)) return false
    return PendingPhoneCards.withDiscardAccess(
        discard.context,
        epoch,
        entry.sessionId,
        discardAccess@{
            // Re-check inside the access block, because the epoch can change while waiting for
            // access.
            if (!discard.current(epoch)) return@discardAccess false

            // Cancelling the upload, deleting the frozen source and forgetting the journal entry
            // happen together in discardPendingEntry.
            discard.discardPendingEntry(entry, confirmation, epoch, notifyHome)
        }
    )
}
