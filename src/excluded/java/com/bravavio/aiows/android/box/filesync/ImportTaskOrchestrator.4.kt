package com.bravavio.aiows.android.box.filesync

/**
 * Every method reports success only when the repository applies the change; a refused transition
 * or release returns false and has no side effects.
 */
class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val clock: () -> Long,
) {
    /** Moves the given task into stop verification and cancels pending reconciliation work. */
    suspend fun markStopRequested(identity: ImportTaskIdentity): Boolean {
        val transitioned = transition(identity, ImportTaskPhase.STOP_RECONCILING)
        // Cancelling only after a successful transition keeps reconciliation work running for a
        // task whose phase did not change.
        if (transitioned) cancelReconciliationWork()
        return transitioned
    }

    /** Moves the current task into stop verification and cancels pending reconciliation work. */
    suspend fun markStopRequested(): Boolean {
        val transitioned = transitionCurrent(ImportTaskPhase.STOP_RECONCILING)
        if (transitioned) cancelReconciliationWork()
        return transitioned
    }

    /** Releases the current task as a confirmed user stop. */
    suspend fun confirmStopped(): Boolean =
        repository.releaseCurrentTask(ImportTaskClearReason.USER_STOP_CONFIRMED) is ImportTaskApplyResult.Applied

    /** Releases the current task as finished by the user. */
    suspend fun finishTask(): Boolean =
        repository.releaseCurrentTask(ImportTaskClearReason.USER_FINISHED) is ImportTaskApplyResult.Applied

    /**
     * These act on whichever task is current rather than a given identity, so they can change a
     * task the caller did not start.
     */
    suspend fun markAwaitingUserAck(): Boolean = transitionCurrent(ImportTaskPhase.PAUSED_AWAITING_USER)
    suspend fun markSettingsRequired(): Boolean = transitionCurrent(ImportTaskPhase.SETTINGS_REQUIRED)

    /** Moves the given task to interrupted, with an optional interruption reason. */
    suspend fun markAttemptStartRejected(
        identity: ImportTaskIdentity,
        interruption: ImportTaskInterruptionReason? = null,
    ): Boolean = transition(identity, ImportTaskPhase.INTERRUPTED, interruption)

    /** Moves the given running task to interrupted with the Wi-Fi handoff reason. */
    suspend fun retainMr20WifiHandoff(identity: ImportTaskIdentity): Boolean =
        repository.apply(
            ImportTaskMutation.Transition(
                identity = identity,
                phase = ImportTaskPhase.INTERRUPTED,
                atMillis = clock(),
                expectedPhase = ImportTaskPhase.RUNNING,
                interruptionReason = ImportTaskInterruptionReason.WIFI_HANDOFF_INTERRUPTED,
            ),
        ) is ImportTaskApplyResult.Applied

    /**
     * Moves the given task to interrupted and then releases the foreground for it.
     * Returns false, without releasing, when the transition is refused.
     */
    suspend fun markControlRecoveryRequired(
        identity: ImportTaskIdentity,
        releaseForeground: (ImportTaskIdentity) -> Unit,
    ): Boolean {
        // The foreground is released only after the task is durably interrupted, so a refused
        // transition leaves the foreground held for whichever task still owns it.
        val transitioned = transition(identity, ImportTaskPhase.INTERRUPTED)
        if (!transitioned) return false
        releaseForeground(identity)
        return true
    }
}
