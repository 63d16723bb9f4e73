/*
 * Socket read events: body bytes, footer marker reached, a quiet period with a reusable flag, or
 * failure.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20WifiSocketReadEvent {
    data class Body(val bytes: ByteArray) : Mr20WifiSocketReadEvent

    data object Marker : Mr20WifiSocketReadEvent

    data class Quiet(val reusable: Boolean = true) : Mr20WifiSocketReadEvent

    data class Failed(val reason: String) : Mr20WifiSocketReadEvent
}
