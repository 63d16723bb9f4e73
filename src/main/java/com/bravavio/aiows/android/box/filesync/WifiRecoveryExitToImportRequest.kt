/*
 * Maps every Wi-Fi recovery exit to no import request.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun wifiRecoveryExitToImportRequest(
    exit: Mr20WifiRecoveryExit,
): DeviceFileImportRequest? = null
