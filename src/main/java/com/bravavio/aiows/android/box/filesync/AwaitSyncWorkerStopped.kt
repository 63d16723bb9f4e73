package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.Job

// Suspends until the sync worker job has finished, then reports it as stopped.
internal suspend fun DeviceFileSyncManager.awaitSyncWorkerStopped(job: Job): Boolean {
    // Always returns true once join returns.
    job.join()
    return true
}
