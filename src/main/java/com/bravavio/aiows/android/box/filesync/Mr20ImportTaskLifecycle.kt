package com.bravavio.aiows.android.box.filesync

import android.util.Log

/**
 * The import task's side of an MR20 transfer, as the coordinator joins the MR20 transports: each
 * file's start, commit (then the recording's release to the cloud), refused open and the batch's
 * failure go to the import task repository, the transfer's status to the sync status, and BLE data
 * progress to the transport selector (which may boost to Wi-Fi); a failed batch lands by the import
 * task orchestrator's rules. The fuller adapter, Mr20ImportLifecycleAdapter, needs members of the
 * coordinator that are not in the build yet (README).
 */
internal class Mr20ImportTaskLifecycle(private val coordinator: FileSyncCoordinator) : Mr20ImportLifecycle {
    private val repository: ImportTaskRepository get() = coordinator.importTaskRepository

    override fun onStatus(status: FileSyncStatus) {
        coordinator.updateStatusView(status)
    }

    override fun onBleDataProgress(progress: Mr20BleDataProgress) {
        coordinator.mr20ImportTransport.onBleDataProgress(progress)
    }

    override suspend fun onStarted(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean =
        repository.apply(
            ImportTaskMutation.MarkFileImporting(identity, file.key(identity.deviceMac), System.currentTimeMillis()),
        ) is ImportTaskApplyResult.Applied

    override suspend fun onCommitted(event: ImportedRecordingEvent): ImportTaskApplyResult {
        val recording = event.recording
        val result = repository.apply(
            ImportTaskMutation.CommitFileImport(
                event.identity, recording.deviceFileKey(), recording.authoritativeSizeBytes, recording.localPath,
                System.currentTimeMillis(), recording.acceptedLoss,
            ),
        )
        // Only a commit the task took reaches the cloud.
        if (result is ImportTaskApplyResult.Applied) coordinator.releaseImportedRecordingToCloud(event, result.task)
        coordinator.releaseAfterSuccessHold(event.identity, result)
        return result
    }

    override suspend fun onFileOpenFailed(file: ImportTaskFile, identity: ImportTaskIdentity): ImportTaskApplyResult =
        repository.apply(
            ImportTaskMutation.FailFileAndAdvance(identity, file.key(identity.deviceMac), System.currentTimeMillis()),
        )

    override suspend fun onBatchFailed(identity: ImportTaskIdentity, reason: String) {
        Log.e("FileSyncCoordinator", "MR20 batch stopped: ${identity.toLogString()} reason=${reason.take(160)}")
        coordinator.importTaskOrchestrator.onMr20BatchFailed(identity)
        coordinator.updateStatusView(FileSyncStatus(DeviceFileSyncManager.FileSyncState.IDLE, identity = identity))
        coordinator.releaseMr20Foreground(identity)
    }
}
