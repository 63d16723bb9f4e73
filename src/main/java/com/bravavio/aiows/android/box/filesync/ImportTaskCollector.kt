package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Applies state flow updates, resetting transient progress on a new attempt. */
internal class ImportTaskCollector(
    private val activity: ImportTaskActivity,
    private val scope: CoroutineScope,
) : FlowCollector<ImportTask?> {
    override suspend fun emit(task: ImportTask?) {
        val previous = activity.task
        val hadTask = previous != null
        activity.task = task
        if (task == null) {
            // Only warn when a task disappears while open; a null first emission finishes
            // silently.
            if (hadTask) {
                val batch = activity.coordinator.importTaskRepository
                    .lastDeferredBatch.value
                    ?.takeIf { it.taskId == previous?.taskId }
                val msg = if (batch != null) {
                    val done = batch.files.count { it.state == ImportFileState.DONE }
                    val deferred = batch.files.count { it.state != ImportFileState.DONE }
                    activity.getString(R.string.import_task_state_partial, done, deferred)
                } else {
                    activity.getString(R.string.import_task_gone)
                }
                ToastHelper.showMessage(activity, msg, 3000L)
            }
            activity.finish()
            return
        }
        val currentAttemptId = activity.currentAttemptId
        // A new attempt id restarts per-attempt state: progress, Wi-Fi boost acceptance and the
        // Bluetooth retry flag.
        if (currentAttemptId == null || currentAttemptId != task.attemptId) {
            val hadAttempt = activity.currentAttemptId != null
            activity.currentAttemptId = task.attemptId
            activity.progress = null
            if (hadAttempt) {
                // Only drop buffered progress when replacing an earlier attempt; keep it on the first attach.
                activity.pendingProgressEvent = null
            }
            // A failing snapshot or a missing one counts as not accepted rather than aborting the
            // update.
            activity.wifiBoostRequestAccepted = runCatching {
                activity.coordinator.fileSyncManager.wifiBoostSnapshot()
            }.getOrNull()?.let { activity.coordinator.isFileSyncInProgress() && it.wifiBoostRequested } ?: false
            // Reset the Bluetooth retry flag for each attempt.
            activity.bleRetryStarted = false
        }
        // Clear the Wi-Fi boost acceptance once the attempt is no longer running.
        if (task.phase != ImportTaskPhase.RUNNING) activity.wifiBoostRequestAccepted = false
        // Render before replaying buffered progress so the event applies on top of the new task
        // state.
        activity.render()
        // Apply any buffered progress event to the current task.
        activity.pendingProgressEvent?.let { activity.acceptProgress(it, task) }
    }
}
