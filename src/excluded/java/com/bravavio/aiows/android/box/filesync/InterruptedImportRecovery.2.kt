package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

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
    reconnect: () -> Boolean,
): Boolean {
    // Only an active host may recover, and only for tasks that need WiFi exit proof; any other
    // task returns false without calling the callbacks.
    if (!activeHost || !task.canRecoverOnForeground() || !task.requiresCardWifiExitProof()) return false
    // Ownership is checked before waiting and again after the local exit, so a task lost during
    // the wait is not reconnected.
    if (!stillOwned()) return false
    return awaitLocalExit() && stillOwned() && reconnect()
}
