/*
 * Reconciles the coordinator's card recording backlog each time the import task changes, and
 * starts import recovery when the task's state calls for it. The backlog handling runs first, then
 * the recovery checks, so a single emission can do both. A HERA_CLIP task in STOP_RECONCILING
 * takes the control-availability recovery path and skips foreground recovery.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ImportTaskReconcileCollector(
    private val coordinator: FileSyncCoordinator,
    private val manager: BleDeviceManager,
) : FlowCollector<ImportTask?> {
    override suspend fun emit(value: ImportTask?) {
        val pendingBacklog = coordinator.cardRecordingBacklog
        if (pendingBacklog != null && value == null) {
            // The import task is gone: drop the backlog and refresh the catalog if the same session is idle.
            coordinator.cardRecordingBacklog = null
            // The refresh fires only if the backlog's session is still the current control session
            // and nothing is recording.
            if (manager.currentDeviceControlSession() == pendingBacklog.session &&
                !coordinator.isRecordingInProgress()
            ) {
                coordinator.requestCatalogRefresh(DeviceCatalogRefreshTrigger.RECORDING_STOPPED)
            }
        } else if (pendingBacklog != null && value?.phase == ImportTaskPhase.COMPLETED) {
            val activeIdentity = coordinator.importTaskRepository.activeIdentity.value
            // sameTask keeps a completed task from retiring a backlog that belongs to a different
            // import.
            if (activeIdentity != null && activeIdentity.sameTask(pendingBacklog.identity)) {
                coordinator.retireCompletedCardRecordingBatch(activeIdentity)
            }
        }
        if (value?.deviceType == DeviceType.HERA_CLIP &&
            value.phase == ImportTaskPhase.STOP_RECONCILING
        ) {
            coordinator.recoverImportAfterControlBecomesAvailable()
            // Returning here skips the foreground-recovery check for this emission.
            return
        }
        if (value?.canRecoverOnForeground() == true) {
            // Launched in coordinatorScope so emit returns without waiting for the previous
            // recovery job.
            coordinator.coordinatorScope.launch {
                // Let a running recovery finish before starting another one.
                coordinator.interruptedImportRecoveryJob?.join()
                coordinator.recoverInterruptedImportOnForeground()
            }
        }
    }
}
