/*
 * Turns a stopped sync into side effects chosen by the stop reason, then posts an IDLE snapshot
 * with blank operation text through the coordinator's status view. The only path that skips that
 * snapshot is the HERA_CLIP early return.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * 根据停止原因执行副作用,然后把状态视图切换为空闲(IDLE)。
 *
 * [stopReason] 决定副作用:
 *  - [SyncStopReason.RECORDING_PREEMPT]:若设备为 HERA_CLIP 且当前未在录音,
 *    直接返回且不更新状态视图;否则置 `_pausedByRecording=true`,App 在前台时
 *    弹 Toast 说明,在后台时跳过 Toast(由通知与胶囊标签承担)。
 *  - [SyncStopReason.USER_PAUSE] / [SyncStopReason.DEVICE_UNBIND]:仅记录日志。
 *  - [SyncStopReason.USER_CANCEL] / [SyncStopReason.LINK_LOST]:无额外副作用。
 */
internal fun reportSyncStopped(
    coordinator: FileSyncCoordinator,
    stopReason: SyncStopReason,
    identity: ImportTaskIdentity?
) {
    when (stopReason) {
        SyncStopReason.RECORDING_PREEMPT -> {
            // A null identity makes this test false, so a preemption with no identity still marks
            // the sync as paused by recording.
            if (identity?.deviceType == DeviceType.HERA_CLIP &&
                !coordinator.isRecordingInProgress()
            ) {
                // Returning here also skips the IDLE snapshot below, so the status view keeps
                // whatever state it last showed.
                return
            }
            coordinator._pausedByRecording.value = true
            if (coordinator.hasResumedActivity()) {
                coordinator.showRecordingPreemptToast()
            } else {
                Log.d("FileSyncCoordinator", "抢占告知:App 不在前台,跳过 Toast(通知与胶囊标签继续承担)")
            }
        }
        SyncStopReason.USER_CANCEL -> Unit
        SyncStopReason.LINK_LOST -> Unit
        SyncStopReason.USER_PAUSE -> {
            Log.i(
                "FileSyncCoordinator",
                "用户主动暂停导入:owner 由 ImportTask 保留,不动录音抢占暂停态"
            )
        }
        SyncStopReason.DEVICE_UNBIND -> {
            Log.i(
                "FileSyncCoordinator",
                "解绑准备已停止传输，等待解绑成功后定向清理"
            )
        }
    }

    // Every other path reaches this point, including both branches that only log.
    coordinator.updateStatusView(FileSyncStatus(
        state = DeviceFileSyncManager.FileSyncState.IDLE,
        currentOperation = ""
    ))
}
