/*
 * Runs at most one reconnect-and-verify recovery per instance, rechecking admission after each
 * suspending step.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean

internal class Mr20WifiControlRecoveryAttempt {
    private val claimed = AtomicBoolean(false)

    suspend fun recover(
        admitted: () -> Boolean,
        reconnect: suspend () -> Boolean,
        verifyExit: suspend () -> Boolean
    ): Boolean {
        // Admission is checked before claiming, so a refused call leaves the claim unused; nothing
        // here releases it.
        if (!admitted() || !claimed.compareAndSet(false, true)) return false
        if (!reconnect() || !admitted()) return false
        return verifyExit() && admitted()
    }
}
