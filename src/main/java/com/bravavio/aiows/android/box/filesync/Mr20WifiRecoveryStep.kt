/*
 * Names the two recovery routes: rebuilding the Wi-Fi link or falling back to BLE.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20WifiRecoveryStep {
    WIFI_REBUILD,
    BLE_FALLBACK,
}
