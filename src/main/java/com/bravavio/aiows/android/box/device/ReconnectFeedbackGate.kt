/*
 * Throttles reconnect feedback per scope using caller-supplied uptimes. A repeat wake or wake
 * attempt for the same scope less than 3,000 after the last one is refused. One failure notice per
 * scope passes until a new wake or a connection clears it.
 */
package com.bravavio.aiows.android.box.device

internal class ReconnectFeedbackGate {
    private var wakeScope: String? = null
    private var wakeAt = Long.MIN_VALUE
    private var attemptedScope: String? = null
    private var attemptedAt = Long.MIN_VALUE
    private var notifiedScope: String? = null

    @Synchronized
    fun beginWake(scope: String, uptime: Long): Boolean {
        // E.g. with wakeAt 10,000, uptime 12,999 is refused, while 13,000 or any earlier uptime
        // starts a new wake.
        if (wakeScope == scope && uptime >= wakeAt && uptime - wakeAt < 3_000) return false
        wakeScope = scope
        wakeAt = uptime
        notifiedScope = null
        return true
    }

    @Synchronized
    fun admitWakeAttempt(scope: String, uptime: Long): Boolean {
        if (attemptedScope == scope && uptime >= attemptedAt && uptime - attemptedAt < 3_000) {
            return false
        }
        attemptedScope = scope
        attemptedAt = uptime
        return true
    }

    @Synchronized
    fun notifyFailure(scope: String): Boolean {
        if (notifiedScope == scope) return false
        notifiedScope = scope
        return true
    }

    @Synchronized
    fun radioUnavailable() {
        wakeScope = null
        attemptedScope = null
    }

    @Synchronized
    fun connected() {
        notifiedScope = null
    }
}
