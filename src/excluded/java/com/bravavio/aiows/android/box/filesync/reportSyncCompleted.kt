package com.bravavio.aiows.android.box.filesync

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Dispatch the "sync completed" transition through the status view, then
 * after 3 seconds switch the status view back to IDLE.
 *
 *  - 先安排离线完成提示,再发射 COMPLETED 快照(currentOperation 为 [firmwareNote])。
 *  - 延迟 3 秒后发射 IDLE 快照,并通知回调设备文件审阅状态已变化。
 */
internal suspend fun reportSyncCompleted(
    coordinator: FileSyncCoordinator,
    totalFiles: Int,
    wifiBoostRequested: Boolean,
    firmwareNote: String,
) {
    // The offline completion notice is scheduled before the COMPLETED snapshot goes out.
    coordinator.scheduleOfflineCompletionNotice(totalFiles, wifiBoostRequested)

    // The COMPLETED snapshot sets currentFileIndex to totalFiles, so the view shows N/N (for
    // example 5/5) rather than the last in-flight index.
    val completedStatus = FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.COMPLETED,
        currentFileIndex = totalFiles,
        totalFiles = totalFiles,
        currentOperation = firmwareNote
    )
    Log.d("FileSyncCoordinator", "更新状态为COMPLETED")
    coordinator.updateStatusView(completedStatus)
    Log.d("FileSyncCoordinator", "COMPLETED状态已发送到UI，由DeviceStatusView处理延迟切换")

    // This suspends the caller for 3 seconds; cancelling the coroutine here skips the IDLE
    // snapshot and the review-changed callback.
    delay(3000)
    Log.d("FileSyncCoordinator", "3秒后自动切换到IDLE状态，准备发送IDLE状态到UI")

    coordinator.updateStatusView(FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.IDLE,
        currentFileIndex = 0,
        totalFiles = 0
    ))

    // The callback fires only after IDLE is sent, and is skipped when no callback is set.
    coordinator.fileSyncStatusCallback?.onDeviceFileReviewChanged()
    Log.d("FileSyncCoordinator", "IDLE状态已发送到UI")
}
