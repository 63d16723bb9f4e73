package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.service.PendingPhoneCards

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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

            val discarded = safeDiscard {
                discard.jobs.cancel(entry.sessionId, discard.owner)
                // A cancel can take time, so the epoch is checked again before any file is
                // deleted.
                if (!discard.current(epoch)) return@safeDiscard false
                discard.files.safeDelete(discard.owner, entry.sessionId)
            }
            // If the cancel or delete failed or timed out, the pending session is left recorded.
            if (!discarded) {
                if (notifyHome) {
                    // The message is posted on the main thread and only shown if the epoch is
                    // still current when it runs.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (discard.current(epoch)) {
                            PhoneUploadEvents.showHomeMessage("已取消排队，无法解除占用")
                        }
                    }
                }
                return@discardAccess false
            }

            // The session record is removed only after its job is cancelled and its files are
            // deleted.
            runCatching {
                PendingPhoneCards.removeSession(discard.context, epoch, entry.sessionId)
            }.onFailure {
                // If removing the record fails, cleanup runs again and the call returns false.
                deleteDuringFailure(discard, entry)
                if (notifyHome) {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (discard.current(epoch)) {
                            PhoneUploadEvents.showHomeMessage("已取消排队，无法解除占用")
                        }
                    }
                }
            }.isSuccess
        }
    )
}
