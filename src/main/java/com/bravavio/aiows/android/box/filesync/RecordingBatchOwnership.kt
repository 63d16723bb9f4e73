package com.bravavio.aiows.android.box.filesync

import android.content.Context

/**
 * Hands a completed import task to its recording sync batches: the task is checkpointed there
 * before the import queue clears it, so the batch keeps owning the recordings it imported.
 */
internal class RecordingBatchOwnership private constructor(private val context: Context) {
    suspend fun checkpointBeforeClear(task: ImportTask): Boolean =
        Mr20SyncBatches.checkpointCompletedTask(context, task)

    companion object {
        fun forContext(context: Context) = RecordingBatchOwnership(context.applicationContext)
    }
}
