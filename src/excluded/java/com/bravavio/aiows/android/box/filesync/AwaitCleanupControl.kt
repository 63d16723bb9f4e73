package com.bravavio.aiows.android.box.filesync

class AwaitCleanupControl(
    private val session: Mr20WifiImportTransport.ActiveSession,
    private val expected: String,
) {
    /**
     * Returns true only when the expected control text arrives for this attempt; an error reply,
     * failed write or disconnect returns false after recording why on the session.
     */
    suspend operator fun invoke(): Boolean {
        while (true) {
            when (val event = session.events.receive()) {
                is Mr20WifiImportTransport.WireEvent.Control -> {
                    // Control events from other attempts are skipped so stale replies cannot end
                    // this wait.
                    if (!event.identity.sameAttempt(session.transferIdentity)) continue
                    // Control text that cannot be parsed is ignored.
                    when (runCatching { session.strictControlText(event.payload) }.getOrNull()) {
                        "YJJ_DEV&U&ERR" -> {
                            // The device error reply marks the session polluted rather than as a
                            // failed cleanup.
                            session.polluted = true
                            return false
                        }
                        expected -> return true
                    }
                }
                is Mr20WifiImportTransport.WireEvent.WriteCompleted -> if (!event.success) {
                    session.cleanupControlFailed = true
                    return false
                }
                is Mr20WifiImportTransport.WireEvent.Disconnected -> {
                    session.cleanupControlFailed = true
                    return false
                }
                is Mr20WifiImportTransport.WireEvent.NetworkLost -> Unit
                else -> Unit
            }
        }
    }
}
