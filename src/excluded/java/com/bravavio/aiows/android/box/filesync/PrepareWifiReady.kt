/*
 * Runs awaitWifiOpening inside awaitMr20WifiHotspotReady and fails the session unless the
 * resulting state equals 2.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun prepareWifiReady(session: Mr20WifiImportTransport.ActiveSession): Boolean {
    val state =
        awaitMr20WifiHotspotReady {
            awaitWifiOpening(session)
        }
    session.checkOrFail(
        state == 2,
        "device Wi-Fi left opening states",
    )
    return true
}
