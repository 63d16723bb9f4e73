/*
 * Gives the Wi-Fi activation source three values, with NONE as the empty case.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class WifiActivationSource {
    NONE, DEVICE_PROACTIVE, APP_EXPLICIT
}
