/*
 * Applies recovery mutations for MR20 import batches to an ImportTaskEnvelope as a pure reducer.
 * Each call returns either an Accepted result with the next envelope and its UI effects, or a
 * Rejected ILLEGAL_TRANSITION with a detail string. DeferShortRead marks the active file FAILED,
 * records it in pendingFileRecoveries and advances currentIndex. FinishReleasedBatch and
 * SettleStoppedShortOnlyBatch then move a task whose unfinished files are all deferred out of the
 * active slot into lastDeferredBatch as PARTIAL_DONE. Each branch checks its preconditions first
 * and returns early, so a rejected mutation leaves the envelope untouched.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal object ImportFileRecoveryReducer {
    fun reduce(
        state: ImportTaskEnvelope,
        mutation: ImportFileRecoveryMutation,
    ): ImportTaskReduceResult {
        // An envelope with no active task rejects every mutation kind before the mutation itself
        // is inspected.
        val task = state.task ?: return reject("missing task")
        return when (mutation) {
            is ImportFileRecoveryMutation.DeferShortRead -> {
                if (task.deviceType != DeviceType.MR20 ||
                    task.phase != ImportTaskPhase.RUNNING ||
                    !mutation.evidence.permitsNextFile
                ) {
                    return reject("short-read lane not safely settled")
                }
                val index = task.files.indexOfFirst { it.key(task.deviceMac) == mutation.fileKey }
                if (index < 0) return reject("short-read file missing")
                val file = task.files[index]
                // A repeated defer is idempotent: if the file is already FAILED and has a pending
                // recovery from this task, the unchanged envelope is accepted with no effects, and
                // the checks below are skipped.
                if (file.state == ImportFileState.FAILED &&
                    state.pendingFileRecoveries.any {
                        it.sourceTaskId == task.taskId && it.fileKey == mutation.fileKey
                    }
                ) {
                    return ImportTaskReduceResult.Accepted(state, emptySet())
                }
                val recovery = file.bleShortReadRecovery
                // Deferral applies only to the file at currentIndex while it is still IMPORTING.
                // Its recovery must be valid, must have been observed in the current attempt, and
                // must no longer permit a retry, which means the retry budget is spent.
                if (index != task.currentIndex ||
                    file.state != ImportFileState.IMPORTING ||
                    recovery?.valid != true ||
                    recovery.observedAttemptId != task.attemptId ||
                    recovery.permitsRetry
                ) {
                    return reject("short-read retry budget or active file invalid")
                }
                // Clearing acceptedLoss and localAudioPath and setting needsUserWifiChoice puts
                // the file in the shape that SettleStoppedShortOnlyBatch accepts as a deferred
                // short read.
                val failed = file.copy(
                    state = ImportFileState.FAILED,
                    acceptedLoss = null,
                    localAudioPath = null,
                    bleShortReadRecovery = recovery.copy(needsUserWifiChoice = true),
                )
                val record = ImportFileRecovery(
                    deviceType = task.deviceType,
                    deviceMac = task.deviceMac,
                    sourceTaskId = task.taskId,
                    sourceAttemptId = task.attemptId,
                    file = failed,
                    markedAtMs = mutation.nowMs,
                )
                if (!record.valid) return reject("invalid short-read recovery metadata")
                // Any existing record with the same id is dropped first, so the new record
                // replaces it. The cap is checked against the list without that record, so after
                // the append the list holds at most 10000 entries.
                val recoveries = state.pendingFileRecoveries.filterNot { it.id == record.id }
                if (recoveries.size >= 10000) {
                    return reject("recovery capacity exceeded")
                }
                val files = task.files.toMutableList().also { it[index] = failed }
                // Moves to the first WAITING file after the deferred one, or stays on the deferred
                // index if none is left. For example, deferring index 1 in [DONE, IMPORTING,
                // FAILED, WAITING] gives nextIndex 3.
                val nextIndex = files.indices.firstOrNull { next ->
                    next > index && files[next].state == ImportFileState.WAITING
                } ?: index
                val nextEnvelope = state.copy(
                    task = task.copy(
                        files = files,
                        currentIndex = nextIndex,
                        updatedAtMs = mutation.nowMs,
                    ),
                    pendingFileRecoveries = recoveries + record,
                )
                ImportTaskReduceResult.Accepted(
                    next = nextEnvelope,
                    effects = setOf(
                        ImportTaskEffect.REFRESH_SUMMARY_BAR,
                        ImportTaskEffect.REFRESH_TASK_PAGE,
                        ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                        ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
                    ),
                )
            }

            is ImportFileRecoveryMutation.FinishReleasedBatch -> {
                // Requires proof that the runtime was released and that the task still equals the
                // caller's expected snapshot, so a task that changed in between is rejected
                // instead of being released.
                if (!mutation.runtimeReleased ||
                    task != mutation.expectedTask ||
                    task.deviceType != DeviceType.MR20 ||
                    task.phase !in setOf(
                        ImportTaskPhase.RUNNING,
                        ImportTaskPhase.PARTIAL_DONE,
                        ImportTaskPhase.PAUSED_EXHAUSTED,
                    )
                ) {
                    return reject("batch release proof or original control changed")
                }
                val recoveries = state.pendingFileRecoveries.filter {
                    it.sourceTaskId == task.taskId
                }
                // deferred holds the file keys of this task's pending recoveries. A task with none
                // cannot be released through this path.
                val deferred = recoveries.map { it.fileKey }.toSet()
                if (recoveries.isEmpty()) return reject("batch still has non-deferred work")
                // Every file must be DONE, or FAILED with a pending recovery. Any other FAILED,
                // WAITING or IMPORTING file blocks the release.
                if (task.files.any {
                        it.state != ImportFileState.DONE &&
                            !(it.state == ImportFileState.FAILED && it.key(task.deviceMac) in deferred)
                    }
                ) {
                    return reject("batch still has non-deferred work")
                }
                // Manual admissions for this task that the runtime has not yet accepted also count
                // as outstanding work.
                if (state.pendingManualAdmissions.any {
                        it.transferTaskId == task.taskId && !it.runtimeAccepted
                    }
                ) {
                    return reject("batch still has non-deferred work")
                }
                // The active slot is cleared; the settled task moves to the released slot.
                ImportTaskReduceResult.Accepted(
                    next = state.copy(
                        task = null,
                        lastDeferredBatch = task.copy(
                            phase = ImportTaskPhase.PARTIAL_DONE,
                            updatedAtMs = mutation.nowMs,
                        ),
                    ),
                    effects = READY_EFFECTS + ImportTaskEffect.RELEASE_OWNER,
                )
            }

            is ImportFileRecoveryMutation.SettleStoppedShortOnlyBatch -> {
                val unfinished = task.files.filterNot { it.state == ImportFileState.DONE }
                // At least one unfinished file must exist, and each one must be a spent short read
                // awaiting the user's Wi-Fi choice, with no local audio and no accepted loss.
                // Unlike FinishReleasedBatch, any manual admission for the task blocks this path,
                // whether or not it was accepted.
                if (!mutation.currentCatalogProvesIdle ||
                    task != mutation.expectedTask ||
                    task.deviceType != DeviceType.MR20 ||
                    task.phase != ImportTaskPhase.PAUSED_AWAITING_USER ||
                    unfinished.isEmpty() ||
                    unfinished.any { file ->
                        val recovery = file.bleShortReadRecovery
                        file.state !in
                            setOf(
                                ImportFileState.IMPORTING,
                                ImportFileState.FAILED,
                            ) ||
                            file.localAudioPath != null ||
                            file.acceptedLoss != null ||
                            recovery?.valid != true ||
                            recovery.permitsRetry ||
                            recovery.needsUserWifiChoice != true
                    } ||
                    state.pendingManualAdmissions.any { it.transferTaskId == task.taskId }
                ) {
                    return reject("legacy batch contains unknown or user-controlled work")
                }
                // IMPORTING files become FAILED here, and each unfinished file is stamped with the
                // current attempt and nowMs.
                val deferred = unfinished.map { file ->
                    ImportFileRecovery(
                        deviceType = task.deviceType,
                        deviceMac = task.deviceMac,
                        sourceTaskId = task.taskId,
                        sourceAttemptId = task.attemptId,
                        file = file.copy(state = ImportFileState.FAILED),
                        markedAtMs = mutation.nowMs,
                    )
                }
                if (deferred.any { !it.valid }) {
                    return reject("invalid legacy short-read record")
                }
                // Records that share an id with a new one are replaced. The cap counts the
                // survivors plus the new records, so 9998 kept plus 3 new makes 10001 and is
                // rejected.
                val replacementIds = deferred.map { it.id }.toSet()
                val recoveries = state.pendingFileRecoveries.filterNot {
                    it.id in replacementIds
                }
                if (recoveries.size + deferred.size >
                    10000
                ) {
                    return reject("recovery capacity exceeded")
                }
                // Swaps each unfinished file for its FAILED copy, matched by key; DONE files keep
                // their original entry.
                val files = task.files.map { file ->
                    deferred.firstOrNull { it.fileKey == file.key(task.deviceMac) }?.file ?: file
                }
                // The active slot is cleared; the settled task moves to the released slot.
                ImportTaskReduceResult.Accepted(
                    next = state.copy(
                        task = null,
                        pendingFileRecoveries = recoveries + deferred,
                        lastDeferredBatch = task.copy(
                            files = files,
                            phase = ImportTaskPhase.PARTIAL_DONE,
                            updatedAtMs = mutation.nowMs,
                        ),
                    ),
                    effects = READY_EFFECTS + ImportTaskEffect.RELEASE_OWNER,
                )
            }
        }
    }

    /**
     * Effects shared by both release branches, which add RELEASE_OWNER to them.
     */
    private val READY_EFFECTS = setOf(
        ImportTaskEffect.REFRESH_SUMMARY_BAR,
        ImportTaskEffect.REFRESH_TASK_PAGE,
        ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
        ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
    )

    /**
     * Every failure uses ILLEGAL_TRANSITION, so only the detail string tells the causes apart.
     */
    private fun reject(detail: String) = ImportTaskReduceResult.Rejected(
        ImportTaskRejectReason.ILLEGAL_TRANSITION,
        detail,
    )
}
