/*
 * Waits for 500 ms of quiet after a session restart. Unlike the preflight wait, binary data, a
 * failed write or a disconnect return false, while host loss and cancel still throw.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.CancelRequested
import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.TransferFailure
import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.WireEvent
import kotlinx.coroutines.withTimeoutOrNull

// Returns true when the link stays quiet for the window, false when data or a link failure shows up.
internal suspend fun Mr20BleImportTransport.ActiveSession.awaitSessionRestartQuietWindow(): Boolean {
    // Only pauses and control payloads that fail isMr20WifiPreparationReply restart the window.
    var quietWindow = Mr20QuietWindow(500L)
    while (true) {
        // When the remaining window times out, the method returns true; nothing checks
        // cancellation or the environment between events here.
        val event = withTimeoutOrNull(quietWindow.remainingMs()) { receiveEvent() } ?: return true
        when (event) {
            is WireEvent.Control -> {
                ensureEventCurrent(event.identity)
                if (!isMr20WifiPreparationReply(event.payload)) quietWindow.restart()
            }
            is WireEvent.Binary -> return false
            is WireEvent.WriteCompleted -> { ensureEventCurrent(event.identity); if (!event.success) return false }
            is WireEvent.Disconnected -> { ensureEventCurrent(event.identity); return false }
            is WireEvent.Pause -> quietWindow.restart()
            is WireEvent.HostLost -> throw TransferFailure("import foreground host lost")
            is WireEvent.Cancel -> { ensureEventCurrent(event.identity); throw CancelRequested() }
        }
    }
}
