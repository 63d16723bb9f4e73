package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20WifiImportTransport.ActiveSession
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits, with a bound, for the session's shut handshake to settle.
 */
private suspend fun ActiveSession.awaitShutSettled() {
    // A timeout is ignored here, so shutdown carries on even if the handshake never settles.
    withTimeoutOrNull(SHUT_CONFIRM_TIMEOUT_MS) { shutSettled.await() }
}
