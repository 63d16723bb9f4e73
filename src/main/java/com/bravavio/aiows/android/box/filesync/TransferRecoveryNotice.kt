/*
 * Holds what recovery step one file's transfer is in and why, tied to the import attempt it came
 * from. changingAction and afterZeroResumePlan return changed copies and leave the original as it
 * was. visibleFor checks the current task, the identities and the sync flag to decide whether the
 * notice still applies.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Page notice for a transfer recovery step of one file.
 */
data class TransferRecoveryNotice(
    val fileKey: String,
    val action: Action,
    val reason: Reason,
    val automatic: Boolean = false,
    val originIdentity: ImportTaskIdentity
) {
    enum class Action { PREPARING_RETRY, CHECKING, RESUMING, RESTARTING, RECONNECTING }

    enum class Reason {
        INTERRUPTED,
        INCOMPLETE_DATA,
        VERIFICATION_FAILED,
        DEVICE_REJECTED,
        UNVERIFIED_BLUETOOTH,
        NO_CHECKPOINT
    }

    fun changingAction(action: Action, reason: Reason = this.reason): TransferRecoveryNotice = copy(
        action = action,
        reason = reason
    )

    /**
     * Switches to RESTARTING. RECONNECTING changes the reason to NO_CHECKPOINT; any other action
     * keeps its reason, so RESUMING with INTERRUPTED becomes RESTARTING with INTERRUPTED.
     */
    fun afterZeroResumePlan(): TransferRecoveryNotice = changingAction(
        action = Action.RESTARTING,
        reason = if (action == Action.RECONNECTING) Reason.NO_CHECKPOINT else reason
    )

    /** A notice is visible only while syncing the same attempt and its exact file is still waiting or importing. */
    fun visibleFor(
        task: ImportTask?,
        currentIdentity: ImportTaskIdentity?,
        eventIdentity: ImportTaskIdentity?,
        syncing: Boolean
    ): Boolean {
        // Any failed check hides the notice. The event, the current identity and the notice's
        // origin must name the same attempt, and the current identity must match one rebuilt from
        // the running task.
        if (!syncing ||
            task?.phase != ImportTaskPhase.RUNNING ||
            eventIdentity == null ||
            currentIdentity == null ||
            !currentIdentity.sameAttempt(eventIdentity) ||
            !originIdentity.sameAttempt(currentIdentity) ||
            !currentIdentity.sameAttempt(ImportTaskIdentity.of(currentIdentity.accountEpoch, task))
        ) return false
        // task is non-null here because a null task fails the phase check. A matching file key in
        // any state but WAITING or IMPORTING still hides the notice.
        val current = task.currentFile
        return current?.key(task.deviceMac) == fileKey &&
            current?.state in setOf(ImportFileState.WAITING, ImportFileState.IMPORTING)
    }
}
