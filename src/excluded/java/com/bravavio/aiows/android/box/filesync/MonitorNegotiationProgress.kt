/*
 * This is a single pass-through to the manager, and all refresh logic lives in
 * refreshProgressDuringNegotiation.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Wi-Fi 升级协商期间刷新当前文件的传输进度。
 */
suspend fun monitorNegotiationProgress(
    manager: DeviceFileSyncManager,
    file: DeviceFileSyncManager.DeviceFile,
) {
    manager.refreshProgressDuringNegotiation(file)
}
