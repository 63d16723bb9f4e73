/*
 * Waits for a pending network acquisition to finish while draining the session's wire events, so
 * that a cancel, disconnect, host loss or stray data fails the wait. Each pass of the loop polls
 * for one event with a short timeout, then checks for cancellation and rechecks the environment
 * before polling again.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitApprovalResult(
    session: Mr20WifiImportTransport.ActiveSession,
    pending: Deferred<Mr20WifiNetworkResult>,
): Mr20WifiNetworkResult {
    session.throwIfCancellationRequested()
    session.ensureEnvironmentCurrent()
    while (!pending.isCompleted) {
        // The 100 ms timeout gives null when no event arrives, so the loop sees the pending result
        // complete within about that long.
        when (val event = withTimeoutOrNull(100L) { receiveWireEvent(session) }) {
            is Mr20WifiImportTransport.WireEvent.Control -> {
                // A control payload goes through the identity check and strict parsing, and is
                // otherwise ignored.
                session.ensureEventCurrent(event.identity)
                session.throwIfPolluted(session.strictControlText(event.payload))
            }
            is Mr20WifiImportTransport.WireEvent.Binary -> {
                throw Mr20WifiImportTransport.TransferFailure(
                    "unexpected a1 data during Network approval",
                    binaryCleanupRequired = true,
                )
            }
            is Mr20WifiImportTransport.WireEvent.WriteCompleted -> {
                if (!event.success) {
                    throw Mr20WifiImportTransport.TransferFailure("GATT command write failed")
                }
            }
            is Mr20WifiImportTransport.WireEvent.Disconnected -> {
                throw Mr20WifiImportTransport.TransferFailure("BLE disconnected: ${event.reason}")
            }
            is Mr20WifiImportTransport.WireEvent.NetworkLost -> {
                // A loss ends the wait only if isCurrentNetworkLost accepts the event; otherwise
                // the event is skipped.
                if (session.isCurrentNetworkLost(event)) {
                    throw Mr20WifiImportTransport.TransferFailure(
                        "specified Wi-Fi Network lost",
                    )
                }
            }
            is Mr20WifiImportTransport.WireEvent.Pause -> Unit
            is Mr20WifiImportTransport.WireEvent.HostLost -> {
                throw Mr20WifiImportTransport.TransferFailure(
                    "import foreground host lost",
                )
            }
            is Mr20WifiImportTransport.WireEvent.Cancel -> {
                throw Mr20WifiImportTransport.CancelRequested()
            }
            is Mr20WifiImportTransport.WireEvent.SocketBody,
            is Mr20WifiImportTransport.WireEvent.Marker,
            is Mr20WifiImportTransport.WireEvent.SocketQuiet,
            is Mr20WifiImportTransport.WireEvent.SocketFailed,
            -> {
                throw Mr20WifiImportTransport.TransferFailure(
                    "unexpected socket event during Network approval",
                    binaryCleanupRequired = true,
                )
            }
            null -> Unit
        }
        session.throwIfCancellationRequested()
        session.ensureEnvironmentCurrent()
    }
    // This is reached only after the deferred has completed, so await returns at once or rethrows
    // its failure.
    return pending.await()
}
