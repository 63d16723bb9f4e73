/*
 * Stateless checks that decide whether a phone upload task may be discarded, and whether a task
 * still matches a frozen copy of itself.
 */
package com.bravavio.aiows.android.upload

object PhoneUploadDiscardPolicy {
    /**
     * All conditions must hold at once, so a blank owner, a zero-byte file or a status such as
     * "COMPLETED" each return false.
     */
    fun eligible(task: UploadTaskEntity, owner: String): Boolean =
        task.uploadOwner == owner &&
            owner.isNotBlank() &&
            task.recordingSource == 2 &&
            task.uploadType in setOf("PHONE", "PHONE_OFFLINE") &&
            !task.recordingSessionId.isNullOrBlank() &&
            task.cardId.isNotBlank() &&
            task.fileSizeBytes > 0L &&
            task.status in setOf(
                "PENDING",
                "UPLOADING",
                "OSS_UPLOADED",
                "FAILED",
                "AWAITING_REVIEW"
            )

    /**
     * Only identity fields are compared, not status, so a task that moved from PENDING to FAILED
     * still counts as the same source.
     */
    fun sameSource(frozen: UploadTaskEntity, current: UploadTaskEntity): Boolean =
        frozen.taskId == current.taskId &&
            frozen.cardId == current.cardId &&
            frozen.uploadOwner == current.uploadOwner &&
            frozen.recordingSessionId == current.recordingSessionId &&
            frozen.localFilePath == current.localFilePath &&
            frozen.fileSizeBytes == current.fileSizeBytes &&
            frozen.recordingSource == current.recordingSource &&
            frozen.uploadType == current.uploadType
}
