/*
 * Exposes the coordinator's MR20 Wi-Fi transfer setting as a boolean check.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20WifiTransferEnabledCheck(private val coordinator: FileSyncCoordinator) {
    fun invoke(): Boolean = coordinator.mr20WifiTransferEnabled()
}
