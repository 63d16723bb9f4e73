package com.bravavio.aiows.android.box.device

/**
 * Debounces reconnect attempts driven by passive availability observations. One attempt is allowed
 * per context; an absent address becomes attemptable again only after two consecutive absent
 * observation windows.
 */
class AvailabilityReconnectGate {

    enum class Observation {
        PRESENT,
        ABSENT,
        UNAVAILABLE,
    }

    private var context: String? = null
    private var attempted = false
    private var absentWindows = 0

    fun reset() {
        context = null
        attempted = false
        absentWindows = 0
    }

    /** Clears a pending absence count without re-arming the attempt. */
    fun interrupt(targetContext: String? = null) {
        // A null target clears any context; a non-matching target is ignored.
        if (targetContext != null && context != targetContext) return
        absentWindows = 0
    }

    /** Returns whether a reconnect attempt should be made for this observation. */
    fun observe(targetContext: String, observation: Observation): Boolean {
        // A new context starts fresh with no attempt made and no absence count.
        if (context != targetContext) {
            reset()
            context = targetContext
        }
        return when (observation) {
            Observation.UNAVAILABLE -> {
                // An unavailable scan breaks the absence streak but leaves an earlier attempt
                // consumed.
                absentWindows = 0
                false
            }
            Observation.ABSENT -> {
                // The count is capped at 2, so it cannot overflow however long the device stays
                // absent.
                absentWindows = (absentWindows + 1).coerceAtMost(2)
                // Two absent windows in a row re-arm the attempt. With 15 s windows, that means at
                // least about 30 s of absence.
                if (absentWindows >= 2) attempted = false
                false
            }
            Observation.PRESENT -> {
                absentWindows = 0
                if (attempted) {
                    false
                } else {
                    attempted = true
                    true
                }
            }
        }
    }

    companion object {
        const val OBSERVATION_INTERVAL_MS = 15_000L
    }
}
