/*
 * Result of a Wi-Fi connect, carrying the attempt count on both success and failure.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20WifiConnectResult {
    data class Connected(val socket: Mr20WifiSocket, val attempts: Int) :
        Mr20WifiConnectResult
    data class Failed(val reason: String, val attempts: Int) : Mr20WifiConnectResult
}
