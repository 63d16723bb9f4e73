package com.bravavio.aiows.android.box.filesync

import kotlin.collections.first

/**
 * Dispatch the initial "sync started" transition through the status view.
 *
 *  - 重置离线完成提示;若之前因录音暂停或仍有待恢复文件,则清除恢复询问。
 *  - 发射 SYNCING + `currentFileIndex=1`,使首个快照即显示 1/N 而非 0/N,
 *    文件名取自 `files.first()`。
 */
internal fun reportSyncStarted(
    coordinator: FileSyncCoordinator,
    files: List<DeviceFileSyncManager.DeviceFile>,
    totalFiles: Int
) {
    coordinator.resetOfflineCompletionNotice()
    // The resume ask is cleared only when a recording pause or pending resume files exist, so a
    // plain start leaves it alone.
    if (coordinator._pausedByRecording.value || coordinator.pendingResumeFiles.isNotEmpty()) {
        coordinator.clearResumeAsk("同步已重新开始")
    }

    // files.first() throws on an empty list, so callers must pass at least one file.
    coordinator.updateStatusView(FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.SYNCING,
        currentFileIndex = 1,
        totalFiles = totalFiles,
        currentFileName = files.first().fileName
    ))
}
