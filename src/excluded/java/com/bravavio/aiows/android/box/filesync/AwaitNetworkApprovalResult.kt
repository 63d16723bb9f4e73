package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.ActiveSession
import com.bravavio.aiows.android.common.log.TransferResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Requests the Wi-Fi network for this session and waits up to 45 s for the
 * result, keeping the lease when the network is available. The pending
 * request is always finished without cancellation, whether the wait
 * succeeds, times out or fails.
 */
private suspend fun ActiveSession.awaitNetworkApprovalResult(
    scope: CoroutineScope,
    transport: Mr20WifiImportTransport,
    credentials: Mr20WifiCredentials,
): Mr20WifiNetworkResult? {
    // Identity and event channel are captured before launching, so the async work keeps this
    // request's values.
    val identity = transferIdentity
    val pendingEvents = events
    networkGeneration += 1
    // Each request bumps the generation, so a result tagged with an older generation can be told
    // apart from this one.
    val generation = networkGeneration
    diagnostics.wifiNegotiation(
        file,
        "network_requested",
        wifiElapsedMs(),
        TransferResult.START,
    )
    val pending =
        scope.async {
            awaitPendingNetwork(
                transport,
                credentials,
                identity,
                generation,
                pendingEvents,
            )
        }
    return try {
        // A timeout yields null and leaves the lease untouched; only an Available result replaces
        // it.
        withTimeoutOrNull(45_000L) { networkResultOf(pending) }.also {
            if (it is Mr20WifiNetworkResult.Available) {
                lease = it.lease
            }
        }
    } finally {
        // NonCancellable lets cleanup of the pending request still run when the caller is
        // cancelled.
        withContext(NonCancellable) {
            finishNetworkApproval(pending)
        }
    }
}
