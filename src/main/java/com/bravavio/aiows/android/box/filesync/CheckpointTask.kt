package com.bravavio.aiows.android.box.filesync

import android.content.Context

/** Checkpoints a completed task in its sync batch. */
private suspend fun CheckpointTask(appContext: Context, task: ImportTask): Boolean {
    // Returns whatever the batch checkpoint reports for this task.
    return Mr20SyncBatches.checkpointCompletedTask(appContext, task)
}
