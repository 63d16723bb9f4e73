/*
 * Maps a sync stop reason to cleanup. Both handled reasons first clear the pending catalog
 * refreshes and then stop the MR20 transfer, each through its own cancel path.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 按停止原因清空目录刷新并取消当前 MR20 传输；其他原因不做任何事。
 */
private suspend fun FileSyncCoordinator.cancelFileSyncJob(reason: SyncStopReason) {
    when (reason) {
        SyncStopReason.RECORDING_PREEMPT -> {
            deviceCatalogRefreshCoordinator.cancelAndClear()
            // The stop reason is passed on here, unlike in the unbind branch.
            cancelActiveMr20ForRecording(reason)
        }

        SyncStopReason.DEVICE_UNBIND -> {
            deviceCatalogRefreshCoordinator.cancelAndClear()
            cancelActiveMr20TransportForUnbind()
        }

        else -> Unit
    }
}
