/*
 * Publishes a sync status for the active MR20 import only when the status and the current task
 * belong to the same attempt. It works out whether the task must wait for a recording. Once
 * syncing resumes, it clears a pending resume prompt. It then publishes either a paused idle
 * status or the status with a recomputed Wi-Fi intent flag.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager

internal class Mr20StatusSyncAction(
    private val coordinator: FileSyncCoordinator,
    private val status: FileSyncStatus,
) {
    suspend operator fun invoke() {
        // Any of these guards silently drops the update: no active identity, a status from another
        // attempt, or a task that no longer matches the active attempt.
        val active = coordinator.importTaskRepository.activeIdentity.value ?: return
        if (status.identity?.sameAttempt(active) != true) return
        val task = coordinator.importTaskRepository.task.value ?: return
        if (!ImportTaskIdentity.of(active.accountEpoch, task).sameAttempt(active)) return
        // True only when the connected device has the task's type and MAC, with the MAC compared
        // case-insensitively; with no active device it is false.
        val activeMr20 = BleDeviceManager.getInstance(coordinator.context).activeDeviceRef.value?.let {
            it.type == task.deviceType && it.mac.equals(task.deviceMac, ignoreCase = true)
        } == true
        val waitingForRecording = task.phase == ImportTaskPhase.RUNNING &&
            BondImportRecordingPolicy.shouldWaitForRecording(
                task.deviceType,
                coordinator.isRecordingInProgress(),
                activeMr20,
            )
        // Only a running, syncing task that is not waiting and has the paused flag set clears the
        // prompt; the flag itself is not reset here.
        if (
            !waitingForRecording && task.phase == ImportTaskPhase.RUNNING &&
            status.state == DeviceFileSyncManager.FileSyncState.SYNCING &&
            coordinator._pausedByRecording.value
        ) {
            coordinator.clearResumeAsk("Bond 同步已重新开始")
        }
        when {
            // Forces an idle status marked paused, with an empty message and the error cleared.
            waitingForRecording || task.phase == ImportTaskPhase.PAUSED_RECORDING -> {
                coordinator._pausedByRecording.value = true
                coordinator.publishStatus(status.copy(
                    state = DeviceFileSyncManager.FileSyncState.IDLE,
                    message = "",
                    error = null,
                    paused = true,
                ))
            }
            // A task that is not running but whose status is still SYNCING publishes nothing. The
            // Wi-Fi intent is pending only if no preparation, spent budget or unavailability
            // blocks it.
            task.phase == ImportTaskPhase.RUNNING ||
                status.state != DeviceFileSyncManager.FileSyncState.SYNCING -> coordinator.publishStatus(
                status.copy(
                    wifiIntentPending = !status.wifiPreparationActive &&
                        !status.wifiBoostBudgetSpent &&
                        !status.wifiUnavailableForBatch &&
                        coordinator.mr20ImportTransport.userWifiIntentPending(active),
                ),
            )
        }
    }
}
