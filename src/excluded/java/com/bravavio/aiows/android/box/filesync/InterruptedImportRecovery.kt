package com.bravavio.aiows.android.box.filesync

internal class InterruptedImportRecovery {
    @Volatile
    var isForeground: Boolean = false
        private set

    private var attempted: ImportTaskIdentity? = null
    private var attemptedControlEpoch: Long? = null

    @Volatile
    private var generation = 0L

    /**
     * Repeated calls while already foreground keep the current generation and the last claimed
     * attempt.
     */
    fun enterForeground() {
        if (isForeground) return
        isForeground = true
        // Bumping the generation invalidates every ticket issued before this entry.
        generation += 1
        attempted = null
    }

    fun leaveForeground() {
        isForeground = false
    }

    fun claim(
        identity: ImportTaskIdentity,
        activeForegroundHost: Boolean = false,
        controlEpoch: Long? = null
    ): Long? {
        // An active foreground host can claim even while isForeground is false.
        if (!isForeground && !activeForegroundHost) return null
        val previous = attempted
        // Reject older attempts of the same task, and repeats of the same attempt under the same epoch.
        if (previous != null && previous.sameTask(identity) &&
            (identity.attemptId < previous.attemptId ||
                identity.attemptId == previous.attemptId &&
                attemptedControlEpoch == controlEpoch)
        ) {
            return null
        }
        attempted = identity
        attemptedControlEpoch = controlEpoch
        // Each successful claim invalidates the previous ticket.
        return ++generation
    }

    fun accepts(
        ticket: Long,
        activeForegroundHost: Boolean = false
    ): Boolean = (isForeground || activeForegroundHost) && generation == ticket

    fun finishDispatch(ticket: Long, writerAccepted: Boolean) {
        // A rejected dispatch frees the ticket, so the same attempt can be claimed again.
        if (!writerAccepted) release(ticket)
    }

    fun release(ticket: Long) {
        // Only the current ticket advances the generation; stale tickets change nothing.
        if (generation == ticket) generation += 1
    }
}
