/*
 * Hands an MR20 Wi-Fi recovery exit to the import transport.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun FileSyncCoordinator.recoverMr20WifiAfterExit(exit: Mr20WifiRecoveryExit) {
    mr20ImportTransport.recoverWifiAfterExit(exit)
}
