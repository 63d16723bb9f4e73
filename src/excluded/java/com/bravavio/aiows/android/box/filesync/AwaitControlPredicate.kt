package com.bravavio.aiows.android.box.filesync

class AwaitControlPredicate(
    private val session: Mr20WifiImportTransport.ActiveSession,
    private val credentialOperationToken: Any?,
    private val predicate: (String) -> Any?,
    private val allowNetworkLost: Boolean,
) {
    /**
     * Returns the first non-null value the predicate yields; any disconnect, lost host, socket
     * traffic, failed write or cancel throws instead.
     */
    suspend operator fun invoke(): Any {
        session.throwIfCancellationRequested()
        session.ensureEnvironmentCurrent()
        while (true) {
            when (val event = session.events.receive()) {
                is Mr20WifiImportTransport.WireEvent.Control -> {
                    session.ensureEventCurrent(event.identity)
                    val text = session.strictControlText(event.payload)
                    session.throwIfPolluted(text)
                    // With a null token any current control text is tested; otherwise only replies
                    // tagged with the identical token object count.
                    if (credentialOperationToken == null ||
                        event.credentialOperationToken === credentialOperationToken
                    ) {
                        predicate(text)?.let { return it }
                    }
                }
                is Mr20WifiImportTransport.WireEvent.Disconnected ->
                    throw Mr20WifiImportTransport.TransferFailure("BLE disconnected: ${event.reason}", outcomeKnown = false)
                is Mr20WifiImportTransport.WireEvent.NetworkLost ->
                    if (session.isCurrentNetworkLost(event) && !allowNetworkLost)
                        // A lost network only throws when it is the session's current network and
                        // the caller has not allowed loss.
                        throw Mr20WifiImportTransport.TransferFailure("specified Wi-Fi Network lost", outcomeKnown = false)
                is Mr20WifiImportTransport.WireEvent.HostLost ->
                    throw Mr20WifiImportTransport.TransferFailure("import foreground host lost", outcomeKnown = false)
                is Mr20WifiImportTransport.WireEvent.Cancel ->
                    throw Mr20WifiImportTransport.CancelRequested()
                is Mr20WifiImportTransport.WireEvent.WriteCompleted -> if (!event.success)
                    throw Mr20WifiImportTransport.TransferFailure("GATT command write failed", outcomeKnown = false)
                is Mr20WifiImportTransport.WireEvent.Binary ->
                    throw Mr20WifiImportTransport.TransferFailure("unexpected a1 data during Wi-Fi control", outcomeKnown = true)
                is Mr20WifiImportTransport.WireEvent.SocketFailed ->
                    throw Mr20WifiImportTransport.TransferFailure(event.reason, outcomeKnown = false)
                is Mr20WifiImportTransport.WireEvent.Marker,
                is Mr20WifiImportTransport.WireEvent.SocketQuiet,
                is Mr20WifiImportTransport.WireEvent.SocketBody,
                ->
                    throw Mr20WifiImportTransport.TransferFailure("socket data arrived during control phase", outcomeKnown = true)
                is Mr20WifiImportTransport.WireEvent.Pause -> Unit
            }
            // Cancellation and environment are checked again after each event, so a skipped event
            // still cannot outlast a cancel.
            session.throwIfCancellationRequested()
            session.ensureEnvironmentCurrent()
        }
    }
}
