/*
 * Decides what to do once a device file list arrives. It drops results for a stale scope and keeps
 * only the files the connection still permits for automatic batches. It then resets the status,
 * keeps the files pending, asks the user to resume, or starts a transfer. The checks run in a
 * fixed order: an empty list is handled before the recording, account and gate checks. The
 * recording-paused flag is read both when nothing is found and just before a transfer starts.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager.FileSyncState

private const val TAG = "FileSyncCoordinator"

/**
 * 设备文件列表就绪后:按来源过滤文件，决定起传 / 征询用户 / 保持待导入，并更新 UI 状态。
 */
internal suspend fun FileSyncCoordinator.handleFilesReadyForSync(
    scope: DeviceImportPresentationScope?,
    origin: SyncStartOrigin,
    files: List<DeviceFileSyncManager.DeviceFile>,
    onStartResult: (suspend (DeviceImportStartResult) -> Unit)? = null
) {
    // A result for a scope that is no longer the current auto-import scope is dropped without
    // touching the UI.
    if (scope != currentAutoImportScope()) return
    val currentFiles = if (origin == SyncStartOrigin.AUTO && scope != null) {
        files.filter { permitsConnectionAutomaticFile(scope, SyncedDeviceFileStore.buildKey(scope.normalizedMac, it.dir, it.fileName)) }
    } else {
        files
    }
    // This runs after filtering, so a disallowed automatic origin returns quietly even when files
    // remain.
    if (origin == SyncStartOrigin.AUTO &&
        (scope == null || !importOriginAllowed(origin, DeviceRef(scope.normalizedMac, scope.deviceType), scope.accountEpoch))
    ) return
    if (currentFiles.isEmpty()) {
        Log.d(TAG, "没有文件需要同步")
        // 被录音暂停过:已有挂起的征询则保持不变
        if (_pausedByRecording.value) {
            val hasPending = pendingResumeFiles.isNotEmpty()
            if (hasPending) {
                Log.d(TAG, "扫描为空但已有挂起的征询(${pendingResumeFiles.size} 个文件),保持不变")
                return
            }
            // 无挂起征询时，用仍有效的抢占快照兜底征询
            val snapshot = fileSyncManager.consumePreemptedBatch()
            if (snapshot != null && snapshot.files.isNotEmpty() && isSnapshotStillValid(snapshot)) {
                Log.w(TAG, "停录后扫描为空,改用抢占快照兜底征询(${snapshot.files.size} 个文件)")
                requestResumeConfirm(snapshot.files)
                return
            }
            Log.i(TAG, "停录后确认无待导入文件,解除「已暂停」显示")
            clearResumeAsk("无待导入文件")
            FileSyncService.dismissPausedNotice(context)
        }
        updateStatusView(FileSyncStatus(FileSyncState.IDLE, 0, 0, 0))
        return
    }
    if (isRecordingInProgress()) {
        Log.w(TAG, "检测到录音正在进行，不显示文件同步状态(origin=$origin)")
        // Only a manual scan sets the paused flag, so the next non-empty scan asks the user before
        // resuming instead of starting directly.
        if (origin == SyncStartOrigin.MANUAL) {
            // 手动触发时给用户反馈(暂停标记 + Toast)
            _pausedByRecording.value = true
            showRecordingPreemptToast()
        }
        updateStatusView(FileSyncStatus(FileSyncState.IDLE, 0, 0, 0))
        return
    }
    val currentScope = currentAutoImportScope()
    // A manual origin may run with a null scope, which simply skips the gate check below.
    if (origin == SyncStartOrigin.AUTO && currentScope == null) {
        Log.w(TAG, "自动起传缺少有效账号和设备归属，拒绝起批")
        return
    }
    val blocked = currentScope?.let { autoImportGate.blockReason(it) }
    if (origin == SyncStartOrigin.AUTO && blocked != null) {
        Log.i(TAG, "自动起传被抑制(${blocked.label}):${currentFiles.size} 个文件保持待导入")
        // With 3 gated files the status is IDLE but still carries 3 in its first and last counts,
        // so the files stay visible as pending.
        updateStatusView(FileSyncStatus(FileSyncState.IDLE, currentFiles.size, 0, currentFiles.size))
        return
    }
    if (_pausedByRecording.value) {
        Log.i(TAG, "录音已结束,本批被录音打断过,先征询用户:${currentFiles.size} 个文件")
        requestResumeConfirm(currentFiles)
        return
    }
    Log.d(TAG, "发现未同步文件,先闪 FILES_FOUND 给用户反馈")
    // FILES_FOUND is shown first, then the transfer starts over BLE with the filtered list and the
    // caller's result callback.
    updateStatusView(FileSyncStatus(FileSyncState.FILES_FOUND, currentFiles.size, 0, currentFiles.size))
    Log.d(TAG, "以 BLE 起传;用户可在首页进度条右侧点「加速」切 WiFi")
    startFileSync(currentFiles, origin, onStartResult = onStartResult)
}
