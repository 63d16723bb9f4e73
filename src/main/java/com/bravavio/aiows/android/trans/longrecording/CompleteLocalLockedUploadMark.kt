/*
 * Marks the upload task for a review entry's card as uploaded, but only when the epoch is current
 * and the task has the entry's owner, the entry's object key and status AWAITING_REVIEW.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.upload.UploadDatabase

internal suspend fun completeLocalLockedUploadMark(
    appContext: Context,
    epoch: AccountEpochToken,
    entry: LongRecordingReviewEntry,
    uploads: UploadDatabase,
) {
    LongRecordingReviews.requireCurrent(appContext, epoch)
    val dao = uploads.uploadTaskDao()
    // No card id, no task or any mismatch ends the chain with no write.
    entry.cardId?.let { dao.getTaskByCardId(it) }?.takeIf { task ->
        task.uploadOwner == entry.owner &&
            task.objectKey == entry.objectKey &&
            task.status == "AWAITING_REVIEW"
    }?.let { dao.markUploaded(it.taskId) }
}
