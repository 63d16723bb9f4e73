package com.bravavio.aiows.android.auth

/**
 * Orchestrates login/token-refresh session switches with strict ordering:
 *
 * Isolation path (different user, rebind, same-user with unhealthy gate,
 * or first-ever activation):
 *
 * 1. Snapshot gate state
 * 2. closeAndAdvance()          — returns generation
 * 3. runCleanup()               — a critical failure blocks the switch
 * 4. persistSession()           — persist the session FIRST
 * 5. openGate(fingerprint, generation)
 * 6. onCommitted(true)          — ONLY after gate opened
 * 5b. If step 5 fails → rollbackPersistedSession()
 *
 * Fast path (same user, open gate owned by that user):
 * 3'. persistSession()          — update persisted session
 * 4'. onCommitted(false)        — no gate cycle needed
 */
class SessionSwitchOrchestrator(private val hooks: Hooks) {

    interface Hooks {
        fun gateSnapshot(): AccountEpochGate.Snapshot
        fun fingerprintOf(userId: String): String
        suspend fun closeAndAdvance(): Long
        suspend fun runCleanup(): CleanupReport
        suspend fun persistSession()
        suspend fun openGate(newOwnerFingerprint: String, generation: Long): Boolean
        suspend fun rollbackPersistedSession()
        suspend fun onCommitted(isolationPerformed: Boolean)
    }

    sealed class Result {
        data class Committed(val report: CleanupReport) : Result()
        /**
         * Carries no report because cleanup does not run on this path.
         */
        object FastPath : Result()
        data class Blocked(val reason: BlockReason, val report: CleanupReport?) : Result()
    }

    enum class BlockReason { CRITICAL_CLEANUP_FAILED, OPEN_GATE_FAILED }

    suspend fun execute(previousUserId: String?, newUserId: String): Result {
        val gate = hooks.gateSnapshot()
        if (!requiresIsolation(previousUserId, newUserId, gate, hooks::fingerprintOf)) {
            // Fast path skips close, cleanup and openGate; the gate stays open under the same
            // owner.
            hooks.persistSession()
            hooks.onCommitted(isolationPerformed = false)
            return Result.FastPath
        }

        val generation = hooks.closeAndAdvance()
        val report = hooks.runCleanup()

        // Returning here leaves the gate closed at the advanced generation and nothing persisted,
        // so no rollback is needed.
        if (report.hasCriticalFailure) {
            return Result.Blocked(BlockReason.CRITICAL_CLEANUP_FAILED, report)
        }

        hooks.persistSession()

        val newFp = hooks.fingerprintOf(newUserId)
        // openGate receives the generation returned by closeAndAdvance in this same call, so the
        // gate opens for the epoch this switch started.
        val opened = hooks.openGate(newFp, generation)
        if (!opened) {
            // The session was persisted before the gate opened, so a refused open must undo it;
            // onCommitted is never reached on this path.
            hooks.rollbackPersistedSession()
            return Result.Blocked(BlockReason.OPEN_GATE_FAILED, report)
        }

        hooks.onCommitted(isolationPerformed = true)
        return Result.Committed(report)
    }

    companion object {
        fun requiresIsolation(
            previousUserId: String?,
            newUserId: String,
            gate: AccountEpochGate.Snapshot,
            fingerprintOf: (String) -> String
        ): Boolean {
            // Null or blank previous user means no prior session, so the first activation always
            // isolates.
            if (previousUserId.isNullOrBlank()) return true
            if (previousUserId != newUserId) return true
            if (gate.state != AccountEpochGate.State.OPEN) return true
            // An open gate whose owner fingerprint differs from the previous user's still forces
            // isolation, even when the user IDs match.
            if (gate.ownerFingerprint != fingerprintOf(previousUserId)) return true
            return false
        }
    }
}
