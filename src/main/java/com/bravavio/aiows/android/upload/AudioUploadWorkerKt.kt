/*
 * Drains the upload queue one task at a time and reports why the run stopped. Stuck-task recovery
 * runs once, before any task is processed. The loop ends only on a task result other than SUCCESS
 * or GIVE_UP.
 */
package com.bravavio.aiows.android.upload

internal suspend fun dispatchAudioUploadWork(
    localOnly: Boolean,
    recoverStuckTasks: suspend () -> Unit,
    processNextTask: suspend () -> AudioUploadManager.UploadResult,
): AudioUploadWorkOutcome {
    // Uploads stay paused while local-only mode is on.
    if (localOnly) {
        return AudioUploadWorkOutcome.PAUSED
    }

    recoverStuckTasks()

    while (true) {
        when (processNextTask()) {
            // Succeeded and abandoned tasks keep the loop going, so an empty queue (IDLE) ends the
            // run as COMPLETE.
            AudioUploadManager.UploadResult.SUCCESS,
            AudioUploadManager.UploadResult.GIVE_UP,
            -> Unit
            AudioUploadManager.UploadResult.TRANSIENT_FAIL ->
                return AudioUploadWorkOutcome.RETRY
            AudioUploadManager.UploadResult.IDLE ->
                return AudioUploadWorkOutcome.COMPLETE
            AudioUploadManager.UploadResult.PAUSED ->
                return AudioUploadWorkOutcome.PAUSED
        }
    }
}
