/*
 * Reacts to file sync state changes. For CHECKING_FILES it needs a current catalog check identity
 * whose scope is still being checked, then posts a checking status to the status view on the main
 * dispatcher. IDLE and every other state are only logged.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * 文件同步状态 Collector：
 * - CHECKING_FILES 时切换检测配色；IDLE 仅记录；其他状态只打 log。
 */
private class SyncStateCollector(
    private val coordinator: FileSyncCoordinator,
) : FlowCollector<DeviceFileSyncManager.FileSyncState> {
    override suspend fun emit(value: DeviceFileSyncManager.FileSyncState) {
        Log.d("FileSyncCoordinator", "文件同步状态变化: $value")
        when (value) {
            DeviceFileSyncManager.FileSyncState.CHECKING_FILES -> {
                // Without a current catalog check identity, handling ends here with no UI change.
                val identity = coordinator.fileSyncManager.catalogCheckIdentity.value
                    ?: return
                // This early check avoids launching a coroutine when the scope is no longer being
                // checked.
                if (!coordinator.isCheckingDeviceFiles(identity.scope)) return
                Log.d("FileSyncCoordinator", "检测到文件检查状态，更新UI为蓝色指示器")
                // Launched on coordinatorScope, so emit returns without waiting for the UI update
                // to run.
                coordinator.coordinatorScope.launch(Dispatchers.Main) {
                    // 切回主线程后再次核对检测身份；目录检测可能已结束或被替换。
                    if (
                        coordinator.fileSyncManager.catalogCheckIdentity.value == identity &&
                        coordinator.isCheckingDeviceFiles(identity.scope)
                    ) {
                        coordinator.updateStatusView(
                            FileSyncStatus(state = DeviceFileSyncManager.FileSyncState.CHECKING_FILES)
                        )
                    }
                }
            }
            DeviceFileSyncManager.FileSyncState.IDLE -> {
                Log.d("FileSyncCoordinator", "文件同步状态变为IDLE")
            }
            else -> {
                Log.d("FileSyncCoordinator", "其他文件同步状态: $value")
            }
        }
    }
}
