/*
 * Filters a task's files down to those that a manual import admission may copy, and passes the
 * list of device files through to transferableFiles unchanged.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Decides which device recordings a manual import may copy or transfer.
 */
internal object DeviceRecordingImportEligibility {
    /**
     * Returns an empty set unless the task, the active identity and the given identity are the
     * same attempt. A file qualifies if its selection was accepted or it carries this selectionId,
     * it is waiting or importing, and canPrepareFile returns true for it; a throw from
     * canPrepareFile counts as false.
     */
    fun manualCopyKeysForCurrentAdmission(
        task: ImportTask?,
        identity: ImportTaskIdentity,
        active: ImportTaskIdentity?,
        selectionId: String?,
        canPrepareFile: (String) -> Boolean
    ): Set<String> = if (
        task == null ||
        active == null ||
        !active.sameAttempt(identity) ||
        !ImportTaskIdentity.of(identity.accountEpoch, task).sameAttempt(identity)
    ) emptySet()
    else task.files
        .filter { file ->
            file.manualSelectionId != null &&
                (file.manualSelectionAccepted == true || file.manualSelectionId == selectionId) &&
                file.state in setOf(ImportFileState.WAITING, ImportFileState.IMPORTING)
        }
        .filter { runCatching { canPrepareFile(it.key(task.deviceMac)) }.getOrDefault(false) }
        .map { it.key(task.deviceMac) }
        .toSet()

    fun transferableFiles(
        deviceType: DeviceType,
        files: List<DeviceFileSyncManager.DeviceFile>
    ): List<DeviceFileSyncManager.DeviceFile> = files
}
