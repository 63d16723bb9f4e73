package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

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
        if (!writerAccepted) {
            if (generation == ticket) {
                attempted = null
                attemptedControlEpoch = null
            }
            release(ticket)
        }
    }

    fun release(ticket: Long) {
        // Only the current ticket advances the generation; stale tickets change nothing.
        if (generation == ticket) generation += 1
    }
}

/**
 * Recovery is allowed while automaticRecoveryAttempts is 0, 1 or 2; a task that has reached 3
 * needs the user.
 */
internal const val MAX_AUTOMATIC_IMPORT_RECOVERIES = 3

internal fun ImportTask.canRecoverOnForeground(): Boolean =
    phase in setOf(ImportTaskPhase.INTERRUPTED, ImportTaskPhase.PAUSED_AWAITING_USER) &&
        hasAutomaticImportRecoveryIntent()

/** Supported devices with a recorded interruption reason, below the automatic recovery limit. */
internal fun ImportTask.hasAutomaticImportRecoveryIntent(): Boolean =
    deviceType in setOf(DeviceType.HERA_CLIP, DeviceType.MR20) &&
        interruptionReason != null &&
        automaticRecoveryAttempts < MAX_AUTOMATIC_IMPORT_RECOVERIES

/**
 * A card exit probe is needed unless a card recording resume was verified over BLE
 * and the task does not also require a WiFi exit proof.
 */
internal fun ImportTask.requiresCardExitProbe(
    trigger: ImportTaskReconciler.Trigger,
    verifiedBleRecordingExit: Boolean,
): Boolean =
    trigger != ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME ||
        !verifiedBleRecordingExit ||
        requiresCardWifiExitProof()

/** HERA clip imports interrupted during the WiFi handoff need proof that the card exited. */
internal fun ImportTask.requiresCardWifiExitProof(): Boolean =
    deviceType == DeviceType.HERA_CLIP &&
        interruptionReason == ImportTaskInterruptionReason.WIFI_HANDOFF_INTERRUPTED

internal suspend fun reconnectInterruptedCardExit(
    task: ImportTask,
    activeHost: Boolean,
    stillOwned: () -> Boolean,
    awaitLocalExit: suspend () -> Boolean,
    reconnect: suspend () -> Boolean,
): Boolean {
    // Only an active host may recover, and only for tasks that need WiFi exit proof; any other
    // task returns false without calling the callbacks.
    if (!activeHost || !task.canRecoverOnForeground() || !task.requiresCardWifiExitProof()) return false
    // Ownership is checked before waiting and again after the local exit, so a task lost during
    // the wait is not reconnected.
    if (!stillOwned()) return false
    return awaitLocalExit() && stillOwned() && reconnect()
}
