/*
 * Deletes the frozen source audio of a confirmed upload task. It does so only while the
 * confirmation's account epoch is still current, under discard access for the task's recording
 * session.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal suspend fun PhoneUploadDiscard.discardConfirmedTask(
    confirmation: PhoneUploadDiscardConfirmation
): Boolean {
    val task = confirmation.task
    val epoch = confirmation.epoch
    // A stale epoch returns false before any access is taken or anything is deleted.
    if (!current(epoch)) return false
    return PendingPhoneCards.withDiscardAccess(
        context,
        epoch,
        requireNotNull(task.recordingSessionId)
    ) {
        val manager = AudioUploadManager.getInstance(context)
        // A null result from withRetiredDiscardTask is reported as false.
        manager.withRetiredDiscardTask(task) { entity ->
            deleteFrozenSource(
                epoch = epoch,
                sessionId = requireNotNull(task.recordingSessionId),
                path = confirmation.canonicalPath,
                size = task.fileSizeBytes,
                hash = confirmation.sha256,
                snapshotCardId = task.cardId,
                task = entity,
                pendingSnapshot = null
            )
        } ?: false
    }
}
