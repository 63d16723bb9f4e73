/*
 * Chooses the refresh path from the current auto-import scope, and makes sure the sync status view
 * ends at IDLE if that path throws.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * 收到刷新触发后刷新设备文件清单：HeraClip 读清单并导入未导入的文件，MR20 刷新其清单。
 *
 * 异常策略：
 *  - CancellationException：先把状态收敛到 IDLE，再重抛，保证取消信号继续往外传
 *  - 其它 Exception：记一条 error 日志后吞掉，并把状态收敛到 IDLE
 */
internal suspend fun FileSyncCoordinator.refreshDeviceCatalogOnTrigger(trigger: DeviceCatalogRefreshTrigger) {
    try {
        // A null scope, or any device type other than HERA_CLIP, takes the MR20 branch.
        if (currentAutoImportScope()?.deviceType == com.bravavio.aiows.android.box.device.DeviceType.HERA_CLIP) checkHeraClipFiles() else refreshMr20Catalog()
    } catch (throwable: CancellationException) {
        // 结构化并发：cancel 信号必须往外传
        updateStatusView(
            FileSyncStatus(state = DeviceFileSyncManager.FileSyncState.IDLE)
        )
        throw throwable
    } catch (throwable: Exception) {
        // 任何 MR20 刷新异常都收敛到 IDLE，避免文件同步状态卡在传输中。
        Log.e("FileSyncCoordinator", "MR20 catalog 刷新异常，按未知收口", throwable)
        // Unlike cancellation, this exception is not rethrown, so the caller carries on as if the
        // refresh had finished.
        updateStatusView(
            FileSyncStatus(state = DeviceFileSyncManager.FileSyncState.IDLE)
        )
    }
}
