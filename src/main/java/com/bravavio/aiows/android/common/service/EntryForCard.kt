package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.upload.OwnedAudioUpload

/** The queued entry to resume for a card id, if any. */
private suspend fun entryForCard(
    context: Context,
    cardId: String,
): PendingPhoneCard? {
    // With no captured epoch there is no owner to look entries up under, so nothing resumes.
    val epoch = OwnedAudioUpload.capture(context) ?: return null
    val entry =
        PendingPhoneCards.journal(context)
            .entries(epoch.ownerFingerprint)
            .singleOrNull { it.cardId == cardId && !it.completedSource }
    // Throws if the epoch changed while the journal was read, so an entry is never returned to
    // another owner.
    PendingPhoneCards.requireCurrent(context, epoch)
    return entry
}
