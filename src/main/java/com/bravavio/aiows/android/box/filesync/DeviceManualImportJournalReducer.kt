/*
 * Turns manual device-import admission mutations into either an accepted new ImportTaskEnvelope
 * with UI effects or an ILLEGAL_TRANSITION rejection. A Prepare stores one journal per scope in
 * pendingManualAdmissions. AdoptQueue, CloudOwned and RuntimeAccepted each update that journal and
 * then go through confirmIfReady, which confirms only once ready() holds. Confirmation writes a
 * DeviceManualImportReceipt into the scope's connection choice and drops the journal.
 * AbortUnaccepted drops it and rolls the task back toward the journal's previousTask snapshot. A
 * mutation whose journal is already gone falls back to alreadyAccepted, which succeeds only if the
 * scope's receipt carries the same request id.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Stateless reducer: each call builds its result from the given envelope via copy and keeps
 * nothing between calls.
 */
internal object DeviceManualImportJournalReducer {

    /**
     * Routes each mutation to its handler. Confirm is unpacked into separate arguments because
     * confirm() is also called internally by confirmIfReady.
     */
    fun reduce(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation,
    ): ImportTaskReduceResult = when (mutation) {
        is DeviceManualAdmissionMutation.Prepare -> prepare(state, mutation)
        is DeviceManualAdmissionMutation.AdoptQueue -> adoptQueue(state, mutation)
        is DeviceManualAdmissionMutation.ResumeSelectedQueue -> resumeSelectedQueue(state, mutation)
        is DeviceManualAdmissionMutation.CloudOwned -> updateCloud(state, mutation)
        is DeviceManualAdmissionMutation.RuntimeAccepted -> acceptRuntime(state, mutation)
        is DeviceManualAdmissionMutation.Confirm -> confirm(
            state,
            mutation.scope,
            mutation.requestId,
            mutation.nowMs,
        )
        is DeviceManualAdmissionMutation.AbortUnaccepted -> abort(state, mutation)
    }

    /**
     * Builds or replaces the scope's pending journal. A replay of the request already recorded as
     * accepted is answered from the receipt instead of preparing again.
     */
    private fun prepare(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.Prepare,
    ): ImportTaskReduceResult {
        val journal = DeviceManualImportJournalPolicy.prepare(
            state = state,
            scope = mutation.scope,
            requestId = mutation.requestId,
            transferFiles = mutation.transferFiles,
            cloudClaims = mutation.cloudClaims,
            deferAutomaticRemainder = mutation.deferAutomaticRemainder,
            nowMs = mutation.nowMs,
            localOnly = mutation.localOnly,
            localDeletionConfirmation = mutation.localDeletionConfirmation,
            deferredFileKeys = mutation.deferredFileKeys,
        ) ?: return reject("selection is owned by its original task or awaits verification")
        // singleOrNull yields null both when no choice exists for the scope and when several do,
        // so duplicates behave as no prior receipt.
        val choice = state.connectionChoices.singleOrNull { it.scope == mutation.scope }
        val lastAccepted = choice?.lastAccepted
        // Replay check: the same request id is confirmed again only if its payload fingerprint is
        // unchanged; any changed payload under an old id is refused.
        if (lastAccepted != null && lastAccepted.requestId == mutation.requestId) {
            return if (lastAccepted.fingerprint == journal.fingerprint()) {
                accepted(state, ImportTaskEffect.MANUAL_ADMISSION_CONFIRMED)
            } else {
                reject("manual request payload changed")
            }
        }
        // At most 256 scopes may hold a pending admission at once.
        return if (state.pendingManualAdmissions.any { it.scope == mutation.scope }) {
            // Re-preparing a scope that already has a journal replaces it in place, so it passes
            // even when 256 journals are pending; the cap applies only to a new scope.
            accepted(replace(state, journal), ImportTaskEffect.MANUAL_ADMISSION_PREPARED)
        } else if (state.pendingManualAdmissions.size >= 256) {
            reject("pending admission capacity exceeded")
        } else {
            accepted(replace(state, journal), ImportTaskEffect.MANUAL_ADMISSION_PREPARED)
        }
    }

    /**
     * Hands the original task's queue over to the manual selection: fresh automatic files are
     * dropped, selected files are reset as manual, and new files are appended.
     */
    private fun adoptQueue(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.AdoptQueue,
    ): ImportTaskReduceResult {
        // The journal must still be pending; a missing journal means it was confirmed or aborted.
        val journal = find(state, mutation.scope, mutation.requestId)
            ?: return reject("manual selection is no longer reserved")
        val task = state.task ?: return reject("original task disappeared")
        if (task.requiresCardWifiExitProof()) return reject("Card file stream exit is unverified")
        // The task must still match the snapshot taken at prepare (id, attempt, phase), must not
        // be handed over yet (transferTaskId null), must belong to the same device with the MAC
        // compared case-insensitively, must keep the same local-only and deletion settings, and
        // must be in one of the listed phases.
        if (journal.preparedTaskId != task.taskId ||
            journal.preparedTaskAttemptId != task.attemptId ||
            journal.preparedTaskPhase != task.phase ||
            journal.transferTaskId != null ||
            task.deviceType != mutation.scope.deviceType ||
            !task.deviceMac.equals(mutation.scope.normalizedMac, ignoreCase = true) ||
            task.localOnly != journal.localOnly ||
            task.localDeletionConfirmation != journal.localDeletionConfirmation ||
            task.phase !in setOf(
                ImportTaskPhase.RUNNING,
                ImportTaskPhase.PAUSED_AWAITING_USER,
                ImportTaskPhase.INTERRUPTED,
                ImportTaskPhase.PAUSED_RECORDING,
                ImportTaskPhase.PAUSED_USER,
                ImportTaskPhase.PAUSED_EXHAUSTED,
                ImportTaskPhase.PARTIAL_DONE,
            )
        ) return reject("original task mode or ownership needs verification")
        // With no live runtime, an IMPORTING current file has transport state that this reducer
        // cannot settle, so adoption waits.
        if (!mutation.originalRuntimeActive && task.currentFile?.state == ImportFileState.IMPORTING) {
            return reject("the original started file still needs its own transport reconciliation")
        }

        // Files are matched by key(deviceMac) throughout, so the journal's copy of a file replaces
        // the task's copy that has the same key.
        val transferByKey = journal.transferFiles.associateBy { it.key(task.deviceMac) }
        // A selected key may only overlap a fresh automatic queue file; any other overlap means
        // the file already started or belongs to an earlier manual request.
        val conflictingSelection = task.files.any { file ->
            file.key(task.deviceMac) in journal.selectedKeys &&
                !DeviceManualImportJournalPolicy.isFreshAutomaticQueueFile(task, file)
        }
        if (conflictingSelection) return reject(
            "selected original file has started or is held by its prior manual request",
        )
        // Fresh automatic files outside the selection are removed. Selected files take the
        // journal's version, keep the task's recordingEpochMs when it is non-null, and restart as
        // unaccepted and unstarted under this request id.
        val baseFiles = task.files
            .filterNot { file ->
                !transferByKey.containsKey(file.key(task.deviceMac)) &&
                    DeviceManualImportJournalPolicy.isFreshAutomaticQueueFile(task, file)
            }
            .map { file ->
                transferByKey[file.key(task.deviceMac)]
                    ?.copy(
                        recordingEpochMs = file.recordingEpochMs
                            ?: transferByKey.getValue(file.key(task.deviceMac)).recordingEpochMs,
                        manualSelectionId = mutation.requestId,
                        manualSelectionAccepted = false,
                        hasEverStarted = false,
                    )
                    ?: if (!mutation.originalRuntimeActive &&
                        file.state != ImportFileState.DONE
                    ) {
                        // Without live runtime ownership, unfinished kept files
                        // are marked as started so they are not retried.
                        file.copy(hasEverStarted = true)
                    } else {
                        // With live runtime, or for DONE files, the original entry is kept
                        // unchanged.
                        file
                    }
            }
        // Selected files that the task never had are appended after the kept ones, so the original
        // order comes first.
        val baseKeys = baseFiles.mapTo(HashSet()) { it.key(task.deviceMac) }
        val files = baseFiles + journal.transferFiles
            .filterNot { it.key(task.deviceMac) in baseKeys }
            .map { file ->
                file.copy(
                    manualSelectionId = mutation.requestId,
                    manualSelectionAccepted = false,
                    hasEverStarted = false,
                )
            }
        // Example: files [A done, B current, M1 selected]. With live runtime the index stays on B
        // (1); without it, the index moves to M1 (2). If B was removed, both cases fall back to
        // the first selected file.
        val currentKey = task.currentFile?.key(task.deviceMac)
        val currentIndex = if (mutation.originalRuntimeActive) {
            files.indexOfFirst { it.key(task.deviceMac) == currentKey }.takeIf { it >= 0 }
                ?: files.indexOfFirst { transferByKey.containsKey(it.key(task.deviceMac)) }
        } else {
            files.indexOfFirst { transferByKey.containsKey(it.key(task.deviceMac)) }
        }
        // -1 means no selected file ended up in the list. Without live runtime the attempt is
        // incremented below, so Int.MAX_VALUE cannot be used.
        if (currentIndex < 0 || (
                !mutation.originalRuntimeActive &&
                    task.attemptId == Int.MAX_VALUE
            )) {
            return reject("original execution boundary is unavailable")
        }
        // Live adoption keeps the same attempt, so the task must still be RUNNING on a current
        // file that is importing, waiting or done. A null currentFile fails this check.
        if (mutation.originalRuntimeActive) {
            if (task.phase != ImportTaskPhase.RUNNING ||
                task.currentFile?.state !in setOf(
                    ImportFileState.IMPORTING,
                    ImportFileState.WAITING,
                    ImportFileState.DONE,
                )
            ) {
                return reject("original started runtime is no longer active")
            }
        }
        // The attempt id changes only when no runtime is live. Phase is forced to RUNNING in both
        // cases.
        val boundaryTask = task.copy(
            attemptId = if (mutation.originalRuntimeActive) {
                task.attemptId
            } else {
                task.attemptId + 1
            },
            phase = ImportTaskPhase.RUNNING,
            files = files,
            currentIndex = currentIndex,
            updatedAtMs = mutation.nowMs,
        )
        // previousTask keeps the pre-handover task so abort() can merge back to it. A live runtime
        // counts as runtime acceptance right away.
        val nextJournal = journal.copy(
            previousTask = task,
            transferTaskId = task.taskId,
            handoverApplied = true,
            runtimeAccepted = mutation.originalRuntimeActive,
        )
        // The journal is replaced inside the updated envelope before the readiness check, so
        // confirmIfReady sees both the new task and handoverApplied.
        return confirmIfReady(
            replace(state.copy(task = boundaryTask), nextJournal),
            mutation.scope,
            mutation.requestId,
            mutation.nowMs,
        )
    }

    /**
     * Restarts an already confirmed manual queue under a new attempt, provided none of its files
     * has begun.
     */
    private fun resumeSelectedQueue(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.ResumeSelectedQueue,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject("manual task disappeared")
        if (task.requiresCardWifiExitProof()) return reject("Card file stream exit is unverified")
        // An empty selection makes nonterminalIntent false, so a task without this request's files
        // is rejected.
        val selectedFiles = task.files.filter { it.manualSelectionId == mutation.requestId }
        // Requires a receipt for this exact request and transfer task on the scope, proving that
        // confirmation already happened.
        val choice = state.connectionChoices.firstOrNull { choice ->
            choice.scope == mutation.scope &&
                choice.lastAccepted?.let {
                    it.requestId == mutation.requestId && it.transferTaskId == task.taskId
                } == true
        }
        // Every selected file must be accepted, WAITING and never started, and no file in the
        // whole task may be IMPORTING.
        val nonterminalIntent = choice != null &&
            task.deviceType == mutation.scope.deviceType &&
            task.deviceMac.equals(mutation.scope.normalizedMac, ignoreCase = true) &&
            selectedFiles.isNotEmpty() &&
            selectedFiles.all { file ->
                file.state == ImportFileState.WAITING &&
                    file.hasEverStarted == false &&
                    file.manualSelectionAccepted == true
            } &&
            task.files.none { it.state == ImportFileState.IMPORTING }
        // Int.MAX_VALUE is excluded because the attempt id is incremented below.
        if (!nonterminalIntent ||
            task.attemptId == Int.MAX_VALUE ||
            task.phase !in setOf(ImportTaskPhase.RUNNING, ImportTaskPhase.INTERRUPTED)
        ) return reject("manual queue still needs original transport reconciliation")

        return accepted(
            state.copy(
                task = task.copy(
                    attemptId = task.attemptId + 1,
                    phase = ImportTaskPhase.RUNNING,
                    currentIndex = task.files.indexOfFirst {
                        // The selection is non-empty at this point, so the index lands on the
                        // first manual file and is never -1.
                        it.manualSelectionId == mutation.requestId
                    },
                    updatedAtMs = mutation.nowMs,
                ),
            ),
            ImportTaskEffect.REFRESH_TASK_PAGE,
        )
    }

    /**
     * Records cloud ownership proof. The offered hashes must cover exactly the journal's claims.
     */
    private fun updateCloud(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.CloudOwned,
    ): ImportTaskReduceResult {
        val journal = find(state, mutation.scope, mutation.requestId)
            ?: return alreadyAccepted(state, mutation.scope, mutation.requestId)
        // Example: required {a, b} with offered {a: h1} fails on the key sets; offered {a: h1, b:
        // x} where b needs h2 fails on the hash.
        val claims = mutation.objectKeyHashes.keys
        val required = journal.cloudClaims.mapTo(HashSet()) { it.fileKey }
        return if (claims != required || journal.cloudClaims.any {
                mutation.objectKeyHashes[it.fileKey] != it.objectKeyHash
            }
        ) {
            reject("selected cloud owner proof is incomplete")
        } else {
            confirmIfReady(
                replace(state, journal.copy(cloudAccepted = true)),
                mutation.scope,
                mutation.requestId,
                mutation.nowMs,
            )
        }
    }

    /**
     * Records that the runtime took over the manual selection, after checking the task id and
     * per-file ownership.
     */
    private fun acceptRuntime(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.RuntimeAccepted,
    ): ImportTaskReduceResult {
        val journal = find(state, mutation.scope, mutation.requestId)
            ?: return alreadyAccepted(state, mutation.scope, mutation.requestId)
        if (journal.transferTaskId != mutation.identity.taskId ||
            !ownsSelectedTransfer(state, journal)
        ) return reject("runtime does not own the immutable manual selection")
        return confirmIfReady(
            replace(state, journal.copy(runtimeAccepted = true)),
            mutation.scope,
            mutation.requestId,
            mutation.nowMs,
        )
    }

    /**
     * Confirms when ready() holds; otherwise keeps the updated journal and reports pending
     * verification.
     */
    private fun confirmIfReady(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        requestId: String,
        nowMs: Long,
    ): ImportTaskReduceResult {
        // Looked up again in the state passed in, which callers have already updated with the new
        // journal.
        val journal = find(state, scope, requestId)
            ?: return alreadyAccepted(state, scope, requestId)
        return if (ready(state, journal)) {
            confirm(state, scope, requestId, nowMs)
        } else {
            accepted(state, ImportTaskEffect.MANUAL_ADMISSION_PENDING_VERIFICATION)
        }
    }

    /**
     * Applies the admission to the connection choice and the task. It is reachable directly by a
     * Confirm mutation, so readiness is checked again here.
     */
    private fun confirm(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        requestId: String,
        nowMs: Long,
    ): ImportTaskReduceResult {
        val journal = find(state, scope, requestId)
            ?: return alreadyAccepted(state, scope, requestId)
        if (!ready(state, journal)) return reject("admission still needs durable cloud or runtime proof")
        // With no existing choice, the left side is null, so the check passes only if the journal
        // expects no previous session.
        val existingChoice = state.connectionChoices.singleOrNull { it.scope == scope }
        if (existingChoice?.sessionId != journal.previousSessionId) {
            return reject("logical connection changed during admission")
        }
        // A new session starts a fresh choice; otherwise the existing choice is reused and must be
        // present.
        val baseChoice = if (journal.startsNewSession) {
            DeviceImportConnectionChoice(
                scope = scope,
                sessionId = journal.sessionId,
                queueVerified = journal.queueVerifiedForSession,
            )
        } else {
            existingChoice ?: return reject("original logical connection unavailable")
        }
        // The end is carried over from preparation, or from the reused choice. A freshly built
        // choice contributes no prior end.
        val ended = journal.connectionEndedDuringPreparation ||
            (!journal.startsNewSession && baseChoice.endConfirmed)
        // endConfirmed is cleared before pauseAccepted and then set by the copy below, so the
        // final value is always `ended` on both branches.
        val pausedChoice = if (journal.deferAutomaticRemainder) {
            DeviceImportConnectionPolicy.pauseAccepted(
                baseChoice.copy(endConfirmed = false),
                requestId,
                nowMs,
                journal.retainedTaskId,
                journal.retainedStartedFileKeys,
                journal.deferredFileKeys,
            )
        } else {
            baseChoice
        }.copy(
            endConfirmed = ended,
            lastAccepted = DeviceManualImportReceipt(
                requestId = requestId,
                sessionId = journal.sessionId,
                fingerprint = journal.fingerprint(),
                selectedCount = journal.selectedKeys.size,
                acceptedAtMs = nowMs,
                transferTaskId = journal.transferTaskId,
            ),
        )
        val task = state.task?.let { task ->
            if (task.deviceType != scope.deviceType ||
                !task.deviceMac.equals(scope.normalizedMac, ignoreCase = true)
            ) {
                task
            } else {
                // True only when the task is still the same RUNNING attempt that prepare recorded.
                // In that case unfinished automatic files are not marked started.
                val preparedRunningBoundary =
                    journal.preparedTaskId == task.taskId &&
                        journal.preparedTaskAttemptId == task.attemptId &&
                        journal.preparedTaskPhase == ImportTaskPhase.RUNNING &&
                        task.phase == ImportTaskPhase.RUNNING
                // Fresh automatic files outside the transfer are removed at confirmation, just as
                // in adoptQueue.
                val updatedFiles = task.files
                    .filterNot { file ->
                        file.key(task.deviceMac) !in journal.transferKeys &&
                            DeviceManualImportJournalPolicy
                                .isFreshAutomaticQueueFile(task, file)
                    }
                    .map { file ->
                        val key = file.key(task.deviceMac)
                        when {
                            // Only files of this request in the transfer task become accepted.
                            // Files from other requests keep their flags.
                            journal.transferTaskId == task.taskId &&
                                key in journal.transferKeys &&
                                file.manualSelectionId == requestId ->
                                file.copy(manualSelectionAccepted = true)
                            // When the remainder is deferred, unfinished files are marked started
                            // unless they are retained started files of the retained task.
                            journal.deferAutomaticRemainder &&
                                !preparedRunningBoundary &&
                                file.state != ImportFileState.DONE &&
                                !(
                                    journal.retainedTaskId == task.taskId &&
                                        key in journal.retainedStartedFileKeys
                                    ) ->
                                file.copy(hasEverStarted = true)
                            else -> file
                        }
                    }
                // A task left with no files is removed from the envelope entirely.
                if (updatedFiles.isEmpty()) {
                    null
                } else {
                    val currentKey = task.currentFile?.key(task.deviceMac)
                    // If the current file was removed, -1 is coerced to index 0.
                    val currentIndex = updatedFiles.indexOfFirst {
                        it.key(task.deviceMac) == currentKey
                    }
                    task.copy(
                        files = updatedFiles,
                        currentIndex = currentIndex.coerceAtLeast(0),
                    )
                }
            }
        }
        // The scope's choice is replaced by pausedChoice and its journal is removed, so a later
        // mutation for this request goes through alreadyAccepted.
        return accepted(
            state.copy(
                task = task,
                connectionChoices = state.connectionChoices
                    .filterNot { it.scope == scope } + pausedChoice,
                pendingManualAdmissions = state.pendingManualAdmissions
                    .filterNot { it.scope == scope },
            ),
            ImportTaskEffect.MANUAL_ADMISSION_CONFIRMED,
        )
    }

    /**
     * Cloud acceptance is always required. With no transfer keys that alone is enough; otherwise
     * the task must own the selection and either the runtime accepted it or cloud claims exist.
     */
    private fun ready(state: ImportTaskEnvelope, journal: DeviceManualImportJournal): Boolean =
        journal.cloudAccepted && (
            journal.transferKeys.isEmpty() || (
                ownsSelectedTransfer(state, journal) &&
                    (journal.runtimeAccepted || journal.cloudClaims.isNotEmpty()) )
            )

    /**
     * True when the envelope's task is the journal's transfer task, on the same scope, and every
     * transfer key maps to a file carrying this request id. An empty key set passes vacuously.
     */
    private fun ownsSelectedTransfer(
        state: ImportTaskEnvelope,
        journal: DeviceManualImportJournal,
    ): Boolean {
        val task = state.task ?: return false
        // The scope is rebuilt from the current accountEpoch, so a changed account epoch also
        // fails ownership.
        if (journal.transferTaskId != task.taskId ||
            DeviceImportPresentationScope.of(
                state.accountEpoch,
                DeviceRef(
                    task.deviceMac,
                    task.deviceType,
                ),
            ) != journal.scope
        ) return false
        return journal.transferKeys.all { key ->
            task.fileByKey(key)?.manualSelectionId == journal.requestId
        }
    }

    /**
     * Rolls back an admission that has not visibly started, restoring the pre-handover queue where
     * one was recorded.
     */
    private fun abort(
        state: ImportTaskEnvelope,
        mutation: DeviceManualAdmissionMutation.AbortUnaccepted,
    ): ImportTaskReduceResult {
        val journal = find(state, mutation.scope, mutation.requestId)
            ?: return alreadyAccepted(state, mutation.scope, mutation.requestId)
        val task = state.task
        // After handover, phases outside this set (for example PAUSED_RECORDING or PARTIAL_DONE)
        // must settle first.
        if (journal.handoverApplied && task != null &&
            task.phase !in setOf(
                ImportTaskPhase.RUNNING,
                ImportTaskPhase.INTERRUPTED,
                ImportTaskPhase.PAUSED_USER,
                ImportTaskPhase.PAUSED_AWAITING_USER,
                ImportTaskPhase.PAUSED_EXHAUSTED,
            )
        ) {
            return reject("original task control transition must settle before manual rollback")
        }
        // Runtime acceptance without handover, or cloud acceptance backed by claims, may already
        // have moved data, so rollback is refused.
        if ((journal.runtimeAccepted && !journal.handoverApplied) ||
            (journal.cloudAccepted && journal.cloudClaims.isNotEmpty())
        ) return reject("admission may have started; continue or stop the original task")
        // Any sign of progress on a file of this request (started, accepted, not WAITING, a known
        // size or a local audio path) also blocks rollback.
        if (task != null && journal.transferTaskId == task.taskId && task.files.any { file ->
                file.manualSelectionId == mutation.requestId &&
                    (
                        file.hasEverStarted == true ||
                            file.manualSelectionAccepted == true ||
                            file.state != ImportFileState.WAITING ||
                            file.authoritativeSizeBytes != null ||
                            file.localAudioPath != null
                        )
            }
        ) return reject("admission may have started; continue or stop the original task")
        // A task that is not the transfer task is left as it is.
        var nextTask = task
        if (task != null && task.taskId == journal.transferTaskId) {
            val previous = journal.previousTask
            if (previous == null) {
                // No snapshot was recorded, so the transfer task is removed.
                nextTask = null
            } else {
                val boundaryStillActive = mutation.originalRuntimeStillActive &&
                    task.phase == ImportTaskPhase.RUNNING
                // Without a live boundary the attempt is incremented below, which Int.MAX_VALUE
                // cannot allow.
                if (!boundaryStillActive && task.attemptId == Int.MAX_VALUE) {
                    return reject("cannot fence abandoned manual attempt")
                }
                // Starts from the snapshot's file list: transfer keys keep their snapshot version,
                // and other files take the current task's version when it has one. Files added
                // only by the manual selection disappear.
                val merged = previous.files.map { file ->
                    if (file.key(task.deviceMac) in journal.transferKeys) file
                    else task.fileByKey(file.key(task.deviceMac)) ?: file
                }
                // The current file keeps its position if it survives the merge; otherwise the
                // index goes to the first resumable file, else 0.
                val key = task.currentFile?.key(task.deviceMac)
                nextTask = task.copy(
                    attemptId = if (boundaryStillActive) task.attemptId else task.attemptId + 1,
                    files = merged,
                    currentIndex = merged.indexOfFirst {
                        it.key(task.deviceMac) == key
                    }.takeIf { it >= 0 } ?: merged.indices.firstOrNull {
                        merged[it].state.isResumable()
                    } ?: 0,
                    phase = if (boundaryStillActive) {
                        task.phase
                    } else {
                        (task.phase.takeUnless { it == ImportTaskPhase.RUNNING }
                            ?: previous.phase.takeUnless { it == ImportTaskPhase.RUNNING }
                            ?: ImportTaskPhase.INTERRUPTED)
                    },
                    updatedAtMs = mutation.nowMs,
                )
            }
        }
        // Only the pending journal is removed. The connection choices and any earlier receipt stay
        // unchanged.
        return accepted(
            state.copy(
                task = nextTask,
                pendingManualAdmissions = state.pendingManualAdmissions
                    .filterNot { it.scope == mutation.scope },
            ),
            ImportTaskEffect.MANUAL_ADMISSION_ABORTED,
        )
    }

    /**
     * Lets a repeated mutation succeed after its journal has been consumed, as long as the scope's
     * receipt names the same request.
     */
    private fun alreadyAccepted(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        requestId: String,
    ): ImportTaskReduceResult =
        if (state.connectionChoices.singleOrNull { it.scope == scope }
                ?.lastAccepted?.requestId == requestId
        ) accepted(state, ImportTaskEffect.MANUAL_ADMISSION_CONFIRMED)
        else reject("manual admission outcome needs verification")

    /**
     * singleOrNull returns null for duplicate matches as well as for none; replace() keeps at most
     * one journal per scope.
     */
    private fun find(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        requestId: String,
    ): DeviceManualImportJournal? = state.pendingManualAdmissions
        .singleOrNull { it.scope == scope && it.requestId == requestId }

    /**
     * Removes any journal for the same scope before appending, so each scope holds at most one
     * pending admission.
     */
    private fun replace(
        state: ImportTaskEnvelope,
        journal: DeviceManualImportJournal,
    ): ImportTaskEnvelope = state.copy(
        pendingManualAdmissions = state.pendingManualAdmissions
            .filterNot { it.scope == journal.scope } + journal,
    )

    /**
     * Refresh effects attached to every accepted result.
     */
    private val refresh = setOf(
        ImportTaskEffect.REFRESH_SUMMARY_BAR,
        ImportTaskEffect.REFRESH_TASK_PAGE,
        ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
    )

    /**
     * The outcome is merged into the refresh set, so duplicate effects collapse; REFRESH_TASK_PAGE
     * appears once even when passed again.
     */
    private fun accepted(
        state: ImportTaskEnvelope,
        vararg outcome: ImportTaskEffect,
    ): ImportTaskReduceResult.Accepted = ImportTaskReduceResult.Accepted(
        state,
        refresh + outcome,
    )

    /**
     * Every rejection uses ILLEGAL_TRANSITION; only the detail text tells the cases apart.
     */
    private fun reject(detail: String): ImportTaskReduceResult.Rejected =
        ImportTaskReduceResult.Rejected(ImportTaskRejectReason.ILLEGAL_TRANSITION, detail)
}
