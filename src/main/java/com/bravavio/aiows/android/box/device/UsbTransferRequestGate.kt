/*
 * Decides whether a transfer-request signal is acted on: once suppressed, signals stay blocked
 * until a gap longer than sessionIdleGapMs or a change of session clears the suppression.
 */
package com.bravavio.aiows.android.box.device

internal class UsbTransferRequestGate(
    private val sessionIdleGapMs: Long = DEFAULT_SESSION_IDLE_GAP_MS
) {
    private var lastSignalAt: Long? = null
    private var sourceSession: DeviceSession? = null
    private var suppressed = false

    fun onSignal(nowMs: Long, session: DeviceSession? = null): Boolean {
        if (sourceSession != session) {
            sourceSession = session
            lastSignalAt = null
        }
        val previous = lastSignalAt
        lastSignalAt = nowMs
        // Example with a 3000 ms gap: after suppression at 0, a signal at 2500 stays blocked, and
        // one at 6000 clears it.
        if (previous == null || nowMs - previous > sessionIdleGapMs) suppressed = false
        return !suppressed
    }

    fun suppressForSession() {
        suppressed = true
    }

    companion object {
        const val DEFAULT_SESSION_IDLE_GAP_MS = 3_000L
    }
}
