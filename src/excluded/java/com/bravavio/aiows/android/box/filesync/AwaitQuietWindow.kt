/*
 * Preflight wait that succeeds only after 300 ms pass with no event restarting the window; every
 * failure is thrown, so it never returns false.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.CancelRequested
import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.TransferFailure
import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.WireEvent
import kotlinx.coroutines.withTimeoutOrNull

// Returns true once no relevant event arrives before the quiet window elapses.
internal suspend fun Mr20BleImportTransport.ActiveSession.awaitQuietWindow(): Boolean {
    // Controls that pass isMr20WifiPreparationReply and write completions do not restart the
    // window; other controls and pauses do.
    var quietWindow = Mr20QuietWindow(300L)
    throwIfCancellationRequested()
    while (true) {
        // The environment is checked again on each pass, not only on entry.
        ensureEnvironmentCurrent()
        // withTimeoutOrNull yields null when the remaining window runs out first, and that is the
        // only success exit.
        val event = withTimeoutOrNull(quietWindow.remainingMs()) { receiveEvent() } ?: return true
        when (event) {
            is WireEvent.Control -> {
                ensureEventCurrent(event.identity)
                if (!isMr20WifiPreparationReply(event.payload)) quietWindow.restart()
            }
            is WireEvent.Binary -> throw TransferFailure("unexpected a1 data before U")
            is WireEvent.WriteCompleted -> { ensureEventCurrent(event.identity); if (!event.success) throw TransferFailure("preflight GATT write failed") }
            is WireEvent.Disconnected -> throw TransferFailure("BLE disconnected: ${event.reason}")
            is WireEvent.Pause -> quietWindow.restart()
            is WireEvent.HostLost -> throw TransferFailure("import foreground host lost")
            is WireEvent.Cancel -> { ensureEventCurrent(event.identity); throw CancelRequested() }
        }
        // Cancellation is checked again after each handled event, before the next wait.
        throwIfCancellationRequested()
    }
}
