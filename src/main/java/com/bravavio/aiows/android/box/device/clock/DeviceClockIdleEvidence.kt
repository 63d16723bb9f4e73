/*
 * Remembers the session last seen idle and when, to judge whether idle evidence for a session is
 * fresh.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.box.device.DeviceSession

class DeviceClockIdleEvidence(
    private val maxAgeMs: Long = 5_000L
) {
    private var idleSession: DeviceSession? = null
    private var observedAt = 0L

    fun observe(session: DeviceSession?, state: Int, elapsedMs: Long) {
        // Only state 0 counts as idle evidence for the session.
        idleSession = if (state == 0) session else null
        observedAt = elapsedMs
    }

    fun permits(session: DeviceSession?, elapsedMs: Long): Boolean {
        if (session == null || session != idleSession) return false
        val age = elapsedMs - observedAt
        // Observed at 1,000 with the default 5,000 permits until 6,000; an earlier elapsedMs gives
        // a negative age and false.
        return age in 0..maxAgeMs
    }
}
