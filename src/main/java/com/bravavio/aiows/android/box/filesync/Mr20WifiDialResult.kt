/*
 * Distinguishes a refused connection, a connected socket, and other failures carrying a text
 * reason.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20WifiDialResult {
    data object ConnectionRefused : Mr20WifiDialResult
    data class Connected(val socket: Mr20WifiSocket) : Mr20WifiDialResult
    data class Failed(val reason: String) : Mr20WifiDialResult
}
