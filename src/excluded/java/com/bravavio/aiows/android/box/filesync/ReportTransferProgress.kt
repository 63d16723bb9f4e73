/*
 * Logs one progress update and forwards it to the manager's sync listener, if there is one. The
 * index is shown one-based, so currentSyncIndex 0 with totalFilesToSync 3 gives 1/3.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import kotlin.jvm.internal.Ref

fun reportTransferProgress(
    manager: DeviceFileSyncManager,
    file: DeviceFileSyncManager.DeviceFile,
    currentProgress: Float,
    currentSpeed: Ref.ObjectRef<String>,
) {
    Log.d(
        "DeviceFileSyncManager",
        "传输进度 文件=${manager.logToken(file)} 进度=$currentProgress 索引=${manager.currentSyncIndex + 1}/${manager.totalFilesToSync} 速度=${currentSpeed.element}",
    )
    // Speed is read from the shared Ref when the call is made, and a null listener skips the
    // notification.
    manager.syncListener?.onFileSyncProgress(
        file.fileName,
        currentProgress,
        manager.currentSyncIndex + 1,
        manager.totalFilesToSync,
        currentSpeed.element,
    )
}
