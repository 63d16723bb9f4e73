/*
 * Pauses 500 ms, sends the Wi-Fi open command, then returns the Wi-Fi state the device reports.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

private suspend fun awaitWifiOpening(session: Mr20WifiImportTransport.ActiveSession): Int {
    delay(500L)
    session.writeCommand("WIFIS_OPEN", "YJJ_BLE&WIFIS")
    return session.awaitWifiState()
}
