/*
 * Requests the Wi-Fi network through the transport's gateway. The callback for an unavailable
 * network updates the session's state and also posts a loss event to the channel.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.channels.Channel

internal suspend fun acquireWifiNetworkForApproval(
    transport: Mr20WifiImportTransport,
    credentials: Mr20WifiCredentials,
    session: Mr20WifiImportTransport.ActiveSession,
    identity: Mr20TransferIdentity,
    generation: Long,
    events: Channel<Mr20WifiImportTransport.WireEvent>,
): Mr20WifiNetworkResult {
    return transport.networkGateway.acquire(
        credentials,
        onUnavailable = {
            if (session.transferIdentity == identity && session.networkGeneration == generation) {
                session.networkLost.set(true)
                // An expected release is not reported as an unbound hotspot.
                if (!session.networkReleaseExpected.get()) {
                    session.diagnostics.hotspotBound(
                        file = session.file,
                        networkGeneration = generation,
                        bound = false,
                        networkLost = true,
                    )
                }
            }
            // Always posted; the event loop decides whether the loss belongs to the current network.
            events.trySend(
                Mr20WifiImportTransport.WireEvent.NetworkLost(identity, generation),
            )
        },
    )
}
