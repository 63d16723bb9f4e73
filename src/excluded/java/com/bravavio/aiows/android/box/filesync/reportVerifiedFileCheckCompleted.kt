/*
 * Takes the file list from a finished device check and passes it on for syncing, but only while
 * that check is still current.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager

/**
 * 文件检查完成后,先校验导入连接队列,再在检查身份仍有效时发布目录完成,
 * 并由完成回调交给 [FileSyncCoordinator.handleFilesReadyForSync] 处理文件。
 */
internal suspend fun reportVerifiedFileCheckCompleted(
    coordinator: FileSyncCoordinator,
    identity: DeviceCatalogCheckIdentity,
    files: List<DeviceFileSyncManager.DeviceFile>,
) {
    // Runs before the identity comparison, so the queue is verified even when the result is then
    // dropped as stale.
    coordinator.verifyImportConnectionQueue(identity)

    // 仅当检查身份仍与当前自动导入范围及 BLE 会话纪元一致时才发布完成,
    // 避免过期的检查结果启动同步。
    val autoImportScope = coordinator.currentAutoImportScope()
    val bleClient = BleDeviceManager.getInstance(coordinator.context).getBleClient()
    // With no BLE client, matches receives a null epoch.
    if (identity.matches(autoImportScope, bleClient?.currentSessionEpoch())) {
        coordinator.publishCatalogCompletion(identity) { coordinator.handleFilesReadyForSync(files) }
    }
}
