/*
 * Starts a resumed manual import attempt only when admission passes; otherwise marks the start
 * rejected on the orchestrator with the recovery reason and returns Rejected.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun resumedAttemptStarted(
    admission: () -> Boolean,
    coordinator: FileSyncCoordinator,
    result: ImportTaskOrchestrator.ReconcileResult.Resume,
    recoveryReason: ImportTaskInterruptionReason,
    resumeFence: DeviceImportResumeFence,
): DeviceImportStartResult {
    return if (admission()) {
        // The same admission lambda is passed again as preAccept, so the start call can recheck it
        // later.
        coordinator.performFileSyncStart(
            files = coordinator.toDeviceFiles(result.files),
            origin = SyncStartOrigin.MANUAL,
            taskIdentity = result.identity,
            resumeFence = resumeFence,
            preAccept = admission,
        )
    } else {
        coordinator.importTaskOrchestrator.markAttemptStartRejected(
            identity = result.identity,
            reason = recoveryReason,
        )
        DeviceImportStartResult.Rejected(
            "foreground recovery was superseded",
        )
    }
}
