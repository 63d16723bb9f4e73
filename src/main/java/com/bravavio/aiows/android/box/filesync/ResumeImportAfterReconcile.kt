package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Reconciles the stored import task on [trigger] (the orchestrator reads the device's catalog and
 * the ledger itself, so catalog refreshes wait meanwhile); a Resume starts the task's resumable
 * files on its device's import engine in the live control session. A start the engine refuses
 * lands the new attempt back on INTERRUPTED with the interruption it recovered from.
 */
internal suspend fun FileSyncCoordinator.resumeImportAfterReconcile(
    trigger: ImportTaskReconciler.Trigger,
    expectedIdentity: ImportTaskIdentity? = null,
    stillEligible: () -> Boolean = { true },
): ImportTaskOrchestrator.ReconcileResult = deviceCatalogRefreshCoordinator.withRefreshSuspended {
    val interruption = importTaskRepository.task.value?.interruptionReason
    val result = importTaskOrchestrator.reconcile(trigger, expectedIdentity, stillEligible, null)
    startResumedImport(result, interruption)
    result
}

/**
 * Starts a reconcile's or a retry's Resume: the new attempt's files on its device's import engine
 * in the live control session; a start the engine refuses lands it on INTERRUPTED with [interruption].
 */
internal suspend fun FileSyncCoordinator.startResumedImport(
    result: ImportTaskOrchestrator.ReconcileResult,
    interruption: ImportTaskInterruptionReason?,
) {
    val envelope = importTaskRepository.snapshot()
    if (result is ImportTaskOrchestrator.ReconcileResult.Resume && envelope?.task != null) {
        val started = DeviceImportFacade(importEngines).start(envelope, DeviceFileImportRequest(
            result.identity, result.files, startOrigin = envelope.task.origin,
            catalogSessionEpoch = BleDeviceManager.getInstance(context).bleClient?.currentSessionEpoch()
                .takeIf { result.identity.deviceType == DeviceType.MR20 },
        ))
        if (started is DeviceImportStartResult.Rejected) importTaskOrchestrator.markAttemptStartRejected(result.identity, interruption)
    }
}

/** An MR20 import does not start, continue or resume while the device is updating or being unbound. */
internal fun FileSyncCoordinator.mr20ImportStartBlocked(): Boolean =
    BleDeviceManager.getInstance(context).let { it.isOtaInProgress() || it.isDeviceUnbindInProgress() }
