/*
 * Hands a WiFi recovery exit to the coordinator and returns any resulting import request.
 */
package com.bravavio.aiows.android.box.filesync

class Mr20WifiRecoveryStep(private val coordinator: FileSyncCoordinator) {
    suspend fun invoke(exit: Mr20WifiRecoveryExit): DeviceFileImportRequest? =
        coordinator.beginMr20WifiRecovery(exit)
}
