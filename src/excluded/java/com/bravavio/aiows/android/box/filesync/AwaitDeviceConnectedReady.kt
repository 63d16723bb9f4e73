/*
 * Sends a ready command over the session and reads the device's Wi-Fi state, resending after a 500
 * ms pause while the state is 2 or 3.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

class AwaitDeviceConnectedReady(private val session: Mr20WifiImportTransport.ActiveSession) {
    /**
     * Returns true on state 1; any other state throws, so it never returns false.
     */
    suspend operator fun invoke(): Boolean {
        session.writeCommand("WIFIS_READY", "YJJ_BLE&WIFIS")
        var state = session.awaitWifiState()
        while (true) {
            when (state) {
                1 -> return true
                2, 3 -> {
                    delay(500)
                    session.writeCommand("WIFIS_READY", "YJJ_BLE&WIFIS")
                    state = session.awaitWifiState()
                }
                else -> throw Mr20WifiImportTransport.TransferFailure(
                    "device Wi-Fi left connectable states",
                    outcomeKnown = false,
                )
            }
        }
    }
}
