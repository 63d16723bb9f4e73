/*
 * Checks a new import task against the envelope's state for the device's presentation scope,
 * returning either an updated envelope or a rejection reason. Both paths first build the scope
 * from the account epoch and the device, and they allow at most one connection choice for it.
 * Automatic tasks drop files awaiting explicit recovery, and DeviceManualImportJournalPolicy must
 * permit every remaining file. Manual tasks need a usable request id, a matching journal (reused
 * or newly prepared) and no receipt for that request. An accepted manual claim stamps the journal
 * with the task id, so that journal cannot admit a second task.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Decides whether a new automatic or manual import task may be claimed
 * for the device's current logical connection.
 */
internal object DeviceImportConnectionAdmission {

    /**
     * Accepted carries the envelope to store; Rejected carries only a reason and no envelope.
     */
    sealed interface Result {
        data class Accepted(val envelope: ImportTaskEnvelope) : Result
        data class Rejected(val detail: String) : Result
    }

    /**
     * deferAutomaticRemainder and requiresPreparedSelection are read only on the manual path.
     */
    fun newTask(
        state: ImportTaskEnvelope,
        task: ImportTask,
        manualRequestId: String?,
        nowMs: Long,
        deferAutomaticRemainder: Boolean = true,
        requiresPreparedSelection: Boolean = false,
    ): Result {
        val device = DeviceRef(task.deviceMac, task.deviceType)
        val scope = DeviceImportPresentationScope.of(state.accountEpoch, device)
            ?: return Result.Rejected("import scope unavailable")
        val choices = state.connectionChoices.filter { it.scope == scope }
        // Zero choices is allowed and leaves choice null, while two or more for the same scope
        // cannot be resolved.
        if (choices.size > 1) return Result.Rejected("connection choice is ambiguous")
        val choice = choices.singleOrNull()
        return if (task.origin == SyncStartOrigin.AUTO) {
            // Devices are matched with a case-insensitive MAC comparison, so recoveries recorded
            // under a differently cased MAC still exclude their files.
            val recoveredFiles = state.pendingFileRecoveries
                .filter { it.deviceType == task.deviceType && it.deviceMac.equals(task.deviceMac, true) }
                .mapTo(HashSet()) { it.fileKey }
            val newFiles = task.files.filter { it.key(task.deviceMac) !in recoveredFiles }
            val bounded = task.copy(files = newFiles)
            if (bounded.files.isEmpty()) {
                Result.Rejected("all files are awaiting explicit recovery")
            } else {
                // The isEmpty check above guarantees at least one file here, and a single refused
                // file rejects the whole task.
                val knownFileAdmitted = bounded.files.all { file ->
                    DeviceManualImportJournalPolicy.permitsExistingAutomaticFile(
                        state,
                        scope,
                        file.key(task.deviceMac),
                        task.taskId,
                    )
                }
                if (knownFileAdmitted) {
                    Result.Accepted(state.copy(task = bounded))
                } else {
                    Result.Rejected("current logical connection pauses automatic import")
                }
            }
        } else {
            // Blank ids and ids longer than 160 characters are rejected, while an id of exactly
            // 160 characters passes.
            val requestId = manualRequestId?.takeIf { it.isNotBlank() && it.length <= 160 }
                ?: return Result.Rejected("manual request identity unavailable")
            // Without requiresPreparedSelection, any request id counts as acknowledged; with it, a
            // pending admission for this scope must already carry the same id.
            val requestAcknowledged = !requiresPreparedSelection || state.pendingManualAdmissions.any {
                it.scope == scope && it.requestId == requestId
            }
            if (!requestAcknowledged) {
                return Result.Rejected(
                    "original manual selection was cancelled or needs verification",
                )
            }
            // Reuse the scope's single pending journal, otherwise reserve a new one.
            val journal = state.pendingManualAdmissions.singleOrNull { it.scope == scope }
                ?: DeviceManualImportJournalPolicy.prepare(
                    state = state,
                    scope = scope,
                    requestId = requestId,
                    transferFiles = task.files,
                    cloudClaims = emptyList(),
                    deferAutomaticRemainder = deferAutomaticRemainder,
                    nowMs = nowMs,
                    localOnly = task.localOnly,
                    localDeletionConfirmation = task.localDeletionConfirmation,
                ) ?: return Result.Rejected("manual selection is already reserved or needs verification")
            // transferTaskId must still be null, and an accepted claim stamps it below, so a
            // repeated claim against the same journal fails here.
            val exactJournal = journal.requestId == requestId &&
                journal.transferKeys == task.ownedFileKeys.toSet() && journal.transferTaskId == null
            // This is true when there is no choice, no receipt, or a receipt for another request;
            // a receipt for this id rejects the claim.
            val missingReceipt = choice?.lastAccepted?.requestId != requestId
            if (!exactJournal || !missingReceipt) {
                return Result.Rejected("manual selection changed before the task claim")
            }
            // The local flags come from the journal rather than the task, and the scope's old
            // journals are replaced by one stamped copy, not appended to.
            Result.Accepted(state.copy(
                task = task.copy(
                    localOnly = journal.localOnly,
                    localDeletionConfirmation = journal.localDeletionConfirmation,
                    files = task.files.map { file ->
                        file.copy(manualSelectionId = requestId, requiresOriginalResume = false)
                    },
                ),
                pendingManualAdmissions = state.pendingManualAdmissions.filterNot { it.scope == scope } +
                    journal.copy(transferTaskId = task.taskId),
            ))
        }
    }
}
