/*
 * Turns one progress tick into a SYNCING snapshot, logs it, and passes it on to the status view.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

/**
 * 发射单次文件同步进度的 [FileSyncStatus] 快照并写一行日志,
 * 之后交由 [FileSyncCoordinator.updateStatusView] 分发到状态视图。
 */
internal fun reportFileSyncProgress(
    coordinator: FileSyncCoordinator,
    currentIndex: Int,
    totalFiles: Int,
    currentFile: String,
    progress: Float,
    speed: String
) {
    val status = FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.SYNCING,
        currentFileIndex = currentIndex,
        totalFiles = totalFiles,
        currentFileName = currentFile,
        progress = progress,
        speed = speed
    )
    // The logged index, total and speed are read back from the built snapshot, not from the
    // parameters.
    Log.d("FileSyncCoordinator", "FileSyncStatus创建完成: idx=${status.currentFileIndex} total=${status.totalFiles} speed=${status.speed}")
    coordinator.updateStatusView(status)
}
