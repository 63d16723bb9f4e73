/*
 * Decides whether one file of a device import task may start, be sent or be continued, using only
 * the envelope: the task phase, the attempt identity, the file state, and any recorded connection
 * pauses, manual admissions and file recoveries. mayStart and mayPrepareOwnedContinuation each
 * apply their own phase gate and then share sourceAllowed. maySend adds an IMPORTING,
 * already-started check on top of mayStart. Every path returns false when the task, the file or
 * the presentation scope is missing.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

internal object DeviceImportQueuePolicy {
    fun mayStart(
        state: ImportTaskEnvelope,
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean = false
    ): Boolean {
        val task = state.task
        // A null task gives a null phase, which is not RUNNING, so the call is rejected.
        if (task?.phase != ImportTaskPhase.RUNNING) return false
        return sourceAllowed(state, identity, fileKey, explicitOriginalResume)
    }

    /**
     * Whether the current file of an MR20 task may be continued: the task must be running,
     * interrupted, partially done or paused, and the recorded catalogue size must match the
     * positive source size before the resumable source check applies.
     */
    internal fun mayPrepareOwnedContinuation(
        state: ImportTaskEnvelope,
        identity: ImportTaskIdentity,
        fileKey: String,
        sourceSize: Long,
        explicitOriginalResume: Boolean = false
    ): Boolean {
        val task = state.task ?: return false
        if (task.deviceType != DeviceType.MR20 ||
            task.phase !in setOf(
                ImportTaskPhase.RUNNING,
                ImportTaskPhase.INTERRUPTED,
                ImportTaskPhase.PARTIAL_DONE,
                ImportTaskPhase.PAUSED_EXHAUSTED
            ) ||
            task.currentFile?.key(task.deviceMac) != fileKey
        ) return false
        val journalSize = task.currentFile?.catalogSizeBytes ?: return false
        // For example, a journal size of 4096 with a source size of 4096 passes, but a size of 0
        // fails even when both sizes agree.
        if (journalSize != sourceSize || sourceSize <= 0L) return false
        return sourceAllowed(state, identity, fileKey, explicitOriginalResume, allowResumable = true)
    }

    private fun sourceAllowed(
        state: ImportTaskEnvelope,
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean,
        allowResumable: Boolean = false
    ): Boolean {
        val task = state.task ?: return false
        // Rejects the call when the caller's identity differs from the one rebuilt from the
        // envelope's account epoch and task.
        if (!identity.sameAttempt(ImportTaskIdentity.of(state.accountEpoch, task))) return false
        val file = task.fileByKey(fileKey) ?: return false
        // In resumable mode any resumable file state passes; otherwise only WAITING or IMPORTING
        // passes.
        if (if (allowResumable) {
                !file.state.isResumable()
            } else {
                file.state != ImportFileState.WAITING && file.state != ImportFileState.IMPORTING
            }
        ) return false
        // Without an explicit resume, such a file passes only if a connection pause for this epoch
        // retains this task and lists this file as started, and the file is IMPORTING and has
        // started.
        if (file.requiresOriginalResume == true && !explicitOriginalResume) {
            val choice = state.connectionChoices.any { choice ->
                choice.scope.accountEpoch == identity.accountEpoch &&
                    choice.pause?.retainedTaskId == task.taskId &&
                    choice.pause.retainedStartedFileKeys.contains(fileKey)
            }
            if (!choice || file.state != ImportFileState.IMPORTING || file.hasEverStarted != true) {
                return false
            }
        }
        // A manually selected file is decided only by its acceptance flag, where null counts as
        // not accepted, and all later checks are skipped.
        file.manualSelectionId?.let { return file.manualSelectionAccepted == true }
        if (file.hasEverStarted == true && explicitOriginalResume) return true
        val scope = DeviceImportPresentationScope.of(
            state.accountEpoch,
            DeviceRef(task.deviceMac, task.deviceType)
        ) ?: return false
        // A pending admission in the same scope blocks the file if it selected the file, or if it
        // defers the automatic remainder and does not retain this file as started for this task.
        if (state.pendingManualAdmissions.any {
                it.scope == scope &&
                    (fileKey in it.selectedKeys ||
                        (it.deferAutomaticRemainder && (it.retainedTaskId != task.taskId || fileKey !in it.retainedStartedFileKeys)))
            }
        ) return false
        // An explicit resume of a file that has not started passes here, before the recovery and
        // journal checks.
        if (explicitOriginalResume) return true
        if (state.pendingFileRecoveries.any {
                // Device MACs are compared ignoring case.
                it.deviceType == identity.deviceType &&
                    it.deviceMac.equals(identity.deviceMac, ignoreCase = true) &&
                    it.fileKey == fileKey
            }
        ) return false
        return DeviceManualImportJournalPolicy.permitsExistingAutomaticFile(
            state,
            scope,
            fileKey,
            task.taskId
        )
    }

    /**
     * A WAITING file may start but not be sent; sending also needs IMPORTING and a recorded start.
     */
    fun maySend(
        state: ImportTaskEnvelope,
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean = false
    ): Boolean =
        mayStart(state, identity, fileKey, explicitOriginalResume) &&
            state.task?.fileByKey(fileKey)?.let {
                it.state == ImportFileState.IMPORTING && it.hasEverStarted == true
            } == true
}
