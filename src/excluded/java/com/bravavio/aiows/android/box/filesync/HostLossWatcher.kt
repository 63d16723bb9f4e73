/*
 * Suspends until the runtime reports the session's host as lost, then posts a HostLost event
 * tagged with this transfer's identity.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun hostLossWatcher(
    transport: Mr20WifiImportTransport,
    session: Mr20WifiImportTransport.ActiveSession,
) {
    transport.runtime.lost(session.request.identity).await()
    session.events.trySend(Mr20WifiImportTransport.WireEvent.HostLost(session.transferIdentity))
}
