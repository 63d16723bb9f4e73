package com.bravavio.aiows.android.upload

internal suspend fun AudioUploadManager.retireDiscardTaskBody(
    removed: Boolean,
    frozen: UploadTaskEntity,
) {
    if (!removed) {
        // Put a task from the same source that is still marked as uploading back into the queue.
        dao.getTask(frozen.taskId)
            ?.takeIf {
                PhoneUploadDiscardPolicy.sameSource(frozen, it) &&
                    it.status == "UPLOADING"
            }
            ?.let { dao.updateStatus(frozen.taskId, "PENDING") }
    }
    // The discard gate is released whether or not the task was removed, so a discard that kept the
    // task never leaves it blocked.
    cancellationGate.releaseDiscard(frozen.taskId)
    if (!removed) {
        scheduleUploadWork()
    }
}
