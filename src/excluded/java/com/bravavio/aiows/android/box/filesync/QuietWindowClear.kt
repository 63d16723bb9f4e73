package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.ActiveSession
import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.CancelRequested
import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.TransferFailure
import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.WireEvent
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits until no session event arrives for 300 ms and then returns true.
 * Events received meanwhile are checked: control text must not be polluted,
 * and data, socket events, failed writes, disconnects, a lost current
 * network, a lost host or a cancel end the wait with an exception.
 */
private suspend fun ActiveSession.quietWindowClear(): Boolean {
    throwIfCancellationRequested()
    ensureEnvironmentCurrent()
    // The 300 ms window restarts after every event, so a steady trickle of events keeps the wait
    // going indefinitely.
    var event = withTimeoutOrNull(300L) { events.receive() }
    while (event != null) {
        when (event) {
            is WireEvent.Control -> {
                // Control text from a stale session identity is rejected before its payload is
                // inspected.
                ensureEventCurrent(event.identity)
                throwIfPolluted(strictControlText(event.payload))
            }
            is WireEvent.Binary -> throw TransferFailure(
                "unexpected a1 data before Wi-Fi transfer",
                true,
            )
            is WireEvent.WriteCompleted -> {
                if (!event.success) {
                    throw TransferFailure(
                        "preflight write failed",
                    )
                }
            }
            is WireEvent.Disconnected -> throw TransferFailure(
                "BLE disconnected: ${event.reason}",
            )
            is WireEvent.NetworkLost -> if (isCurrentNetworkLost(event)) {
                throw TransferFailure(
                    "specified Wi-Fi Network lost",
                )
            }
            is WireEvent.HostLost -> throw TransferFailure(
                "import foreground host lost",
            )
            is WireEvent.SocketBody,
            is WireEvent.Marker,
            is WireEvent.SocketQuiet,
            is WireEvent.SocketFailed,
            -> throw TransferFailure(
                "unexpected socket event before file request",
                true,
            )
            is WireEvent.Cancel -> throw CancelRequested()
            is WireEvent.Pause -> Unit
        }
        // Cancel and environment checks repeat after each event so a long run of events cannot
        // postpone them.
        throwIfCancellationRequested()
        ensureEnvironmentCurrent()
        event = withTimeoutOrNull(300L) { events.receive() }
    }
    // The only normal exit; every other path throws, so callers never see false.
    return true
}
