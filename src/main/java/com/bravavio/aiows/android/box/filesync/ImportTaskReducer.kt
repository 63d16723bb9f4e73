/*
 * Applies one import-task mutation to an ImportTaskEnvelope and returns one of two results:
 * Accepted, carrying the next envelope and a set of UI and owner effects, or Rejected, carrying a
 * reason and a detail string. reduce first runs shared guards in a fixed order: recording-device
 * type, the account epoch of both the mutation and the stored state, quarantine, and then attempt
 * identity for every identified mutation except StartBatch. It then dispatches by mutation type,
 * some to sibling reducers and the rest to the private handlers here. Each handler reads the
 * single active task from the envelope and checks its phase, device type and current file. It then
 * rebuilds the task with copy, so the new file list, currentIndex, phase and timestamps are
 * produced together. Stopping, clearing or relaunching can defer unfinished file keys into a
 * paused connection choice and move outcome-unknown files into the capped pending-review list.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

/** Pure task-state reducer. */
object ImportTaskReducer {
    /**
     * Guards run before dispatch so every branch below can assume two things: the mutation and the
     * stored state belong to the current account epoch, and a task-scoped mutation still targets
     * the live attempt. The order matters when input fails several guards, because the reason
     * returned is the first one hit. An unsupported device type wins over an epoch mismatch, and
     * the mutation's epoch is checked before the state's.
     */
    fun reduce(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation,
        currentEpoch: Long,
        quarantined: Boolean,
    ): ImportTaskReduceResult {
        // Only mutations that carry a task identity are device-checked here; a null taskIdentity
        // skips both this guard and the attempt check further down.
        mutation.taskIdentity?.let { identity ->
            if (!identity.deviceType.isRecordingDevice) {
                return reject(
                    ImportTaskRejectReason.UNSUPPORTED_DEVICE_TYPE,
                    "deviceType=${identity.deviceType}",
                )
            }
        }
        // Epochs must be exactly equal. For example, mutation epoch 4 with current 5 is rejected
        // as EPOCH_MISMATCH with the detail "mutation epoch=4 current=5", even if the stored state
        // would match.
        if (mutation.accountEpoch != currentEpoch) {
            return reject(
                ImportTaskRejectReason.EPOCH_MISMATCH,
                "mutation epoch=${mutation.accountEpoch} current=$currentEpoch",
            )
        }
        // The stored envelope is checked on its own, so a fresh mutation cannot be applied on top
        // of an envelope still stamped with an older epoch.
        if (state.accountEpoch != currentEpoch) {
            return reject(
                ImportTaskRejectReason.EPOCH_MISMATCH,
                "state epoch=${state.accountEpoch} current=$currentEpoch",
            )
        }
        // Quarantine blocks only mutations whose blockedByQuarantine flag is set; all others pass
        // even while quarantined is true.
        if (quarantined && mutation.blockedByQuarantine) {
            return reject(ImportTaskRejectReason.QUARANTINED, "quarantine present")
        }
        // StartBatch is exempt because it creates the task its identity names. Any other
        // identified mutation needs an existing task, and its identity must be the same attempt as
        // one built from currentEpoch and that task, or it is STALE_IDENTITY. This keeps a
        // callback from a superseded attempt, for example one issued before beginAttempt raised
        // attemptId, from editing the newer attempt.
        mutation.taskIdentity?.let { identity ->
            if (mutation !is ImportTaskMutation.StartBatch) {
                val active = state.task ?: return reject(
                    ImportTaskRejectReason.NO_ACTIVE_TASK,
                    "no task for ${identity.toLogString()}",
                )
                val current = ImportTaskIdentity.of(currentEpoch, active)
                if (!identity.sameAttempt(current)) {
                    return reject(
                        ImportTaskRejectReason.STALE_IDENTITY,
                        "mutation=${identity.toLogString()} current=${current.toLogString()}",
                    )
                }
            }
        }

        // Recovery, connection and manual-admission mutations go whole to their own reducers after
        // the shared guards, and those reducers' results are returned unchanged.
        if (mutation is ImportFileRecoveryMutation) return ImportFileRecoveryReducer.reduce(state, mutation)
        if (mutation is DeviceImportConnectionMutation) return DeviceImportConnectionReducer.reduce(state, mutation)
        if (mutation is DeviceManualAdmissionMutation) return DeviceManualImportJournalReducer.reduce(state, mutation)
        // Each branch returns, so the first matching type test decides the handler; the test order
        // only matters for a mutation object that implements more than one tested type.
        if (mutation is ImportTaskMutation.AppRelaunched) return appRelaunched(state, mutation)

        if (mutation is ImportTaskMutation.StartBatch) return startBatch(state, mutation)
        if (mutation is ImportTaskMutation.BeginAttempt) return beginAttempt(state, mutation)
        if (mutation is ImportTaskMutation.MarkCardWifiExitUnverified) {
            return markCardWifiExitUnverified(state, mutation)
        }
        if (mutation is ImportTaskMutation.ConfirmCardWifiExit) {
            return confirmCardWifiExit(state, mutation)
        }
        if (mutation is ImportTaskMutation.ConsumeMr20WifiRecovery) {
            return consumeMr20WifiRecovery(state, mutation)
        }
        if (mutation is ImportTaskMutation.ConsumeMr20BleDataWifiBoost) {
            return consumeMr20BleDataWifiBoost(state, mutation)
        }
        if (mutation is ImportTaskMutation.ConfirmMr20ExplicitWifiBleReturn) {
            return confirmMr20ExplicitWifiBleReturn(state, mutation)
        }
        if (mutation is ImportTaskMutation.ObserveMr20BleShortRead) {
            return observeMr20BleShortRead(state, mutation)
        }
        if (mutation is ImportTaskMutation.RecommendMr20WifiAfterLoss) {
            return recommendMr20WifiAfterLoss(state, mutation)
        }
        if (mutation is ImportTaskMutation.MarkFileImporting) return markFileImporting(state, mutation)
        if (mutation is ImportTaskMutation.RecordAuthoritativeSize) {
            // RecordAuthoritativeSize stores the size and marks the file as started without
            // touching its state, and refreshes only the task page.
            return markFile(state, mutation.fileKey, mutation.nowMs, setOf(ImportTaskEffect.REFRESH_TASK_PAGE)) {
                it.copy(authoritativeSizeBytes = mutation.sizeBytes, hasEverStarted = true)
            }
        }
        // MarkFileDone goes through markFile without the phase, current-index and size checks that
        // commitFileImport applies, so it sets DONE and the local path on whichever file matches
        // the key.
        if (mutation is ImportTaskMutation.MarkFileDone) {
            return markFile(
                state,
                mutation.fileKey,
                mutation.nowMs,
                setOf(
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                ),
            ) {
                it.copy(
                    localAudioPath = mutation.localAudioPath,
                    state = ImportFileState.DONE,
                    hasEverStarted = true,
                )
            }
        }
        // After a successful commit, pending recoveries with the same device type, MAC (compared
        // case-insensitively) and file key are dropped, because the file is now stored. A rejected
        // commit leaves them in place. This filter also runs for an accepted no-op repeat of an
        // already-DONE file.
        if (mutation is ImportTaskMutation.CommitFileImport) {
            return when (val result = commitFileImport(state, mutation)) {
                is ImportTaskReduceResult.Rejected -> result
                is ImportTaskReduceResult.Accepted -> {
                    val remainingRecoveries = result.next.pendingFileRecoveries
                        .filterNot {
                            it.deviceType == mutation.identity.deviceType &&
                                it.deviceMac.equals(mutation.identity.deviceMac, ignoreCase = true) &&
                                it.fileKey == mutation.fileKey
                        }
                    result.copy(next = result.next.copy(pendingFileRecoveries = remainingRecoveries))
                }
            }
        }
        if (mutation is ImportTaskMutation.FailFileAndAdvance) return failFileAndAdvance(state, mutation)
        if (mutation is ImportTaskMutation.MarkFileFailed) return markFileFailed(state, mutation)
        // OUTCOME_UNKNOWN also refreshes the pending-review badge; such files are later copied
        // into pendingReview when the task is cleared or released on relaunch.
        if (mutation is ImportTaskMutation.MarkFileOutcomeUnknown) {
            return markFile(
                state,
                mutation.fileKey,
                mutation.nowMs,
                setOf(
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                    ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
                ),
            ) {
                it.copy(
                    state = ImportFileState.OUTCOME_UNKNOWN,
                    hasEverStarted = true,
                )
            }
        }
        if (mutation is ImportTaskMutation.Transition) return transition(state, mutation)
        if (mutation is ImportTaskMutation.ReconcileTimedOut) return reconcileTimedOut(state, mutation)
        if (mutation is ImportTaskMutation.ClearTask) return clearTask(state, mutation)
        if (mutation is ImportTaskMutation.ClearDeviceImports) return clearDeviceImports(state, mutation)
        if (mutation is ImportTaskMutation.ResolvePendingReview) return resolvePendingReview(state, mutation)
        // Reached only when the mutation is none of the types tested above, so a new mutation
        // subtype needs its own branch here or reduce throws.
        throw NoWhenBranchMatchedException()
    }

    /**
     * Creates the single active task. It refuses an empty file list, a recovery policy version on
     * a non-MR20 device or outside 2, 3 and 4, and any existing task. Otherwise it hands the new
     * task to DeviceImportConnectionAdmission, whose rejection is reported as ILLEGAL_TRANSITION
     * with the admission's detail.
     */
    private fun startBatch(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.StartBatch,
    ): ImportTaskReduceResult {
        if (mutation.files.isEmpty()) {
            return reject(ImportTaskRejectReason.EMPTY_FILE_SET, "startBatch with no files")
        }
        // A null mr20WifiRecoveryPolicyVersion is always allowed and leaves the new task with no
        // recovery budget.
        if (
            mutation.mr20WifiRecoveryPolicyVersion != null &&
            (
                mutation.identity.deviceType != DeviceType.MR20 ||
                    mutation.mr20WifiRecoveryPolicyVersion !in setOf(2, 3, 4)
                )
        ) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "invalid new recovery policy")
        }
        // While any task exists a new batch is never started; the reason only says whether a
        // requested file key overlaps the keys the existing task owns. idleMs is clamped at zero,
        // so nowMs 1000 with updatedAtMs 1500 logs idleMs=0 rather than a negative number.
        state.task?.let { active ->
            val keys = mutation.files.map { it.key(mutation.identity.deviceMac) }.toSet()
            val conflict = keys.intersect(active.ownedFileKeys.toSet())
            val idleMs = (mutation.nowMs - active.updatedAtMs).coerceAtLeast(0L)
            val taskDescription = "task=${active.taskId} phase=${active.phase} idleMs=$idleMs"
            return if (conflict.isNotEmpty()) {
                reject(
                    ImportTaskRejectReason.OWNER_CONFLICT,
                    "${conflict.size} file(s) already owned by $taskDescription",
                )
            } else {
                reject(ImportTaskRejectReason.ACTIVE_TASK_EXISTS, "$taskDescription still active")
            }
        }
        // The new task starts at index 0 in RUNNING, with created and updated times both set to
        // nowMs. Its task and attempt ids come from the mutation identity, which the identity
        // guard in reduce skipped for StartBatch.
        val startedTask = ImportTask(
            schemaVersion = 5,
            taskId = mutation.identity.taskId,
            attemptId = mutation.identity.attemptId,
            deviceType = mutation.identity.deviceType,
            deviceMac = mutation.identity.deviceMac,
            origin = mutation.origin,
            createdAtMs = mutation.nowMs,
            updatedAtMs = mutation.nowMs,
            completedAtMs = null,
            files = mutation.files,
            currentIndex = 0,
            phase = ImportTaskPhase.RUNNING,
            mr20WifiRecovery = mutation.mr20WifiRecoveryPolicyVersion?.let {
                Mr20WifiRecoveryBudget(policyVersion = it)
            },
            localOnly = mutation.localOnly,
            localDeletionConfirmation = mutation.localDeletionConfirmation,
        )
        // On acceptance the returned envelope is the one built by admission, not state.copy(task =
        // startedTask), so whatever admission stores is the next state.
        return when (
            val admission = DeviceImportConnectionAdmission.newTask(
                state = state,
                task = startedTask,
                manualRequestId = mutation.manualRequestId,
                nowMs = mutation.nowMs,
                deferAutomaticRemainder = mutation.deferAutomaticRemainder,
                requiresPreparedSelection = mutation.requiresPreparedSelection,
            )
        ) {
            is DeviceImportConnectionAdmission.Result.Rejected -> {
                reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, admission.detail)
            }
            is DeviceImportConnectionAdmission.Result.Accepted -> ImportTaskReduceResult.Accepted(
                admission.envelope,
                setOf(
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                ),
            )
        }
    }

    /**
     * Flags the current MR20 file's short-read recovery as needing a user Wi-Fi choice and pauses
     * the task in PAUSED_AWAITING_USER. The task must be a running MR20 task whose current file is
     * the named file, still IMPORTING, and already carrying a short-read recovery from
     * observeMr20BleShortRead. If any of these has changed, the mutation is rejected.
     */
    private fun recommendMr20WifiAfterLoss(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.RecommendMr20WifiAfterLoss,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "no task",
        )
        val current = task.currentFile ?: return reject(
            ImportTaskRejectReason.UNKNOWN_FILE,
            "no current file",
        )
        val recovery = current.bleShortReadRecovery
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase != ImportTaskPhase.RUNNING ||
            current.key(task.deviceMac) != mutation.fileKey ||
            current.state != ImportFileState.IMPORTING ||
            recovery == null
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "Wi-Fi suggestion source changed",
            )
        }
        // The file is replaced at currentIndex, which the key check above has shown to be the
        // named file.
        val files = task.files.toMutableList().apply {
            this[task.currentIndex] = current.copy(
                bleShortReadRecovery = recovery.copy(needsUserWifiChoice = true),
            )
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = ImportTaskPhase.PAUSED_AWAITING_USER,
                    updatedAtMs = mutation.nowMs,
                    files = files,
                ),
            ),
            setOf(ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Records a BLE short read for the current MR20 file. The declared size must equal the catalog
     * size and, if one is stored, the authoritative size, so a report about a different size of
     * the file is refused. Mr20BleShortReadRecovery.observe merges the observation with the
     * previous record, and a null result means the observation is invalid.
     */
    private fun observeMr20BleShortRead(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ObserveMr20BleShortRead,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "short read without task",
        )
        val current = task.currentFile
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase != ImportTaskPhase.RUNNING ||
            current == null ||
            current.state != ImportFileState.IMPORTING ||
            current.key(task.deviceMac) != mutation.fileKey ||
            current.authoritativeSizeBytes?.let { it != mutation.declaredBytes } == true ||
            current.catalogSizeBytes != mutation.declaredBytes
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "short-read source/phase/file changed",
            )
        }
        val recovery = Mr20BleShortReadRecovery.observe(
            previous = current.bleShortReadRecovery,
            attemptId = task.attemptId,
            id = mutation.observationId,
            declared = mutation.declaredBytes,
            received = mutation.receivedBytes,
        ) ?: return reject(
            ImportTaskRejectReason.ILLEGAL_TRANSITION,
            "short-read observation invalid",
        )
        // An observation that leaves the record equal to the previous one is rejected as a
        // duplicate, so replays neither bump updatedAtMs nor refresh the page.
        if (recovery == current.bleShortReadRecovery) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "duplicate short-read observation",
            )
        }
        // Matched by key rather than currentIndex; the declared size becomes the authoritative
        // size in the same step.
        val files = task.files.map {
            if (it.key(task.deviceMac) == mutation.fileKey) {
                it.copy(
                    authoritativeSizeBytes = mutation.declaredBytes,
                    bleShortReadRecovery = recovery,
                )
            } else {
                it
            }
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(task = task.copy(updatedAtMs = mutation.nowMs, files = files)),
            setOf(ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Spends one step of the MR20 Wi-Fi recovery budget for the current file. A task with no
     * stored budget starts from a default Mr20WifiRecoveryBudget(). When consumeFor returns null,
     * the budget is exhausted or the step is out of order, and the task keeps its previous budget.
     */
    private fun consumeMr20WifiRecovery(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ConsumeMr20WifiRecovery,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "recovery without task",
        )
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase != ImportTaskPhase.RUNNING ||
            task.currentFile?.key(task.deviceMac) != mutation.fileKey
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "recovery source/phase/file changed",
            )
        }
        // expectedSourceSize is optional; when given it must equal the current file's catalog
        // size, and a mismatch uses the same detail text as the owner check above.
        if (
            mutation.expectedSourceSize != null &&
            task.currentFile?.catalogSizeBytes != mutation.expectedSourceSize
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "recovery source/phase/file changed",
            )
        }
        val recovery = (task.mr20WifiRecovery ?: Mr20WifiRecoveryBudget())
            .consumeFor(
                task = task,
                step = mutation.step,
                skipWifiRebuild = mutation.skipWifiRebuild,
                extraWifiSourceVerified = mutation.extraWifiSourceVerified,
                verifiedHotspotStall = mutation.verifiedHotspotStall,
            ) ?: return reject(
            ImportTaskRejectReason.ILLEGAL_TRANSITION,
            "recovery budget exhausted or out of order",
        )
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    updatedAtMs = mutation.nowMs,
                    mr20WifiRecovery = recovery,
                ),
            ),
            setOf(ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Spends the automatic BLE-data Boost allowance. Unlike consumeMr20WifiRecovery there is no
     * default budget, so a task whose mr20WifiRecovery is null is rejected. The progress report
     * must also belong to the same attempt as the mutation identity.
     */
    private fun consumeMr20BleDataWifiBoost(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ConsumeMr20BleDataWifiBoost,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "automatic Boost without task",
        )
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase != ImportTaskPhase.RUNNING ||
            !mutation.progress.identity.sameAttempt(mutation.identity)
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "automatic Boost owner or phase changed",
            )
        }
        val recovery = task.mr20WifiRecovery
            ?.consumeBleDataBoostFor(task, mutation.progress)
            ?: return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "automatic Boost source or budget unavailable",
            )
        return ImportTaskReduceResult.Accepted(
            state.copy(task = task.copy(updatedAtMs = mutation.nowMs, mr20WifiRecovery = recovery)),
            setOf(ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Checks an explicit return from Wi-Fi to BLE and changes only updatedAtMs, with no effects.
     * It is accepted only for a running MR20 task whose current file is resumable and matches the
     * key and a positive catalog size. The task's budget must also be sticky BLE and not yet
     * BLE-data seeded.
     */
    private fun confirmMr20ExplicitWifiBleReturn(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ConfirmMr20ExplicitWifiBleReturn,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "explicit return without task",
        )
        val recovery = task.mr20WifiRecovery
        val current = task.currentFile
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase != ImportTaskPhase.RUNNING ||
            mutation.sourceSize <= 0 ||
            current?.state?.isResumable() != true ||
            current.key(task.deviceMac) != mutation.fileKey ||
            current.catalogSizeBytes != mutation.sourceSize ||
            recovery?.stickyBle != true ||
            recovery.isBleDataSeeded()
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "explicit Wi-Fi return owner/source or legacy budget changed",
            )
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(task = task.copy(updatedAtMs = mutation.nowMs)),
            emptySet(),
        )
    }

    /**
     * Starts a new attempt on the existing task. attemptId goes up by one, FAILED and IMPORTING
     * files from the start point onward reset to WAITING, and the first resumable file from there
     * becomes current. Because reduce compares attempts, mutations still carrying the old
     * attemptId are refused as stale once this is accepted.
     */
    private fun beginAttempt(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.BeginAttempt,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "beginAttempt without task",
        )
        // While the previous card stream exit still needs proof, the caller must confirm the exit
        // through cardWifiExitVerified.
        if (task.requiresCardWifiExitProof() && !mutation.cardWifiExitVerified) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "previous Card file stream exit is unverified",
            )
        }
        // An automatic retry is allowed only from RECONCILING and only when the task reports
        // automatic recovery intent; a manual attempt skips this check.
        if (mutation.automaticRecovery && (
                task.phase != ImportTaskPhase.RECONCILING ||
                    !task.hasAutomaticImportRecoveryIntent()
                )
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "automatic recovery not permitted",
            )
        }
        // The BLE return repair needs a seeded, sticky-BLE budget and a resumable current file;
        // reading stickyBle without a safe call depends on the first condition having proved the
        // budget non-null.
        val mr20BleReturnRepair =
            task.mr20WifiRecovery?.isBleDataSeeded() == true &&
                task.mr20WifiRecovery.stickyBle &&
                task.currentFile?.state?.isResumable() == true
        // This exception lets an INTERRUPTED MR20 task resume at a named file when the phase graph
        // would otherwise refuse a new attempt. One of three conditions must hold: exactly one
        // Wi-Fi rebuild was used, the rebuild was skipped, or the BLE return repair applies.
        val mr20ExhaustedRecovery = task.deviceType == DeviceType.MR20 &&
            mutation.resumeFromFileKey != null &&
            (
                task.mr20WifiRecovery?.wifiRebuildsUsed == 1 ||
                    task.mr20WifiRecovery?.wifiRebuildSkipped == true ||
                    mr20BleReturnRepair
                ) &&
            task.phase == ImportTaskPhase.INTERRUPTED
        if (!ImportTaskPhaseGraph.allowsNewAttempt(task.phase) && !mr20ExhaustedRecovery) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "beginAttempt from ${task.phase}")
        }
        // With resumeFromFileKey, the attempt restarts at currentIndex and earlier files stay as
        // they are; this path is only for MR20 tasks whose current file still has that key.
        // Without it, the scan starts at 0. For example, states [DONE, FAILED, IMPORTING] with no
        // key become [DONE, WAITING, WAITING].
        val recoveryStart = mutation.resumeFromFileKey?.let { expectedFileKey ->
            if (task.deviceType != DeviceType.MR20) {
                return reject(
                    ImportTaskRejectReason.ILLEGAL_TRANSITION,
                    "recovery target changed",
                )
            }
            val current = task.currentFile?.key(task.deviceMac)
            if (current != expectedFileKey) {
                return reject(
                    ImportTaskRejectReason.ILLEGAL_TRANSITION,
                    "recovery target changed",
                )
            }
            task.currentIndex
        } ?: 0
        val files = task.files.mapIndexed { index, file ->
            if (index < recoveryStart) file else when (file.state) {
                ImportFileState.FAILED,
                ImportFileState.IMPORTING,
                -> file.copy(state = ImportFileState.WAITING)
                else -> file
            }
        }
        // currentIndex becomes the first index at or after the start whose state reports
        // isResumable. If there is none, the stored task stays unchanged and the result is
        // EMPTY_FILE_SET.
        val currentIndex = files.indices.firstOrNull { index ->
            index >= recoveryStart && files[index].state.isResumable()
        } ?: return reject(ImportTaskRejectReason.EMPTY_FILE_SET, "no resumable file for new attempt")
        // preReconcilePhase, interruptionReason and completedAtMs are cleared for the new attempt.
        // automaticRecoveryAttempts grows by one on an automatic retry (2 becomes 3) and falls
        // back to 0 on a manual one.
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    attemptId = task.attemptId + 1,
                    files = files,
                    currentIndex = currentIndex,
                    phase = ImportTaskPhase.RUNNING,
                    preReconcilePhase = null,
                    interruptionReason = null,
                    automaticRecoveryAttempts = if (mutation.automaticRecovery) {
                        task.automaticRecoveryAttempts + 1
                    } else {
                        0
                    },
                    updatedAtMs = mutation.nowMs,
                    completedAtMs = null,
                ),
            ),
            setOf(ImportTaskEffect.REFRESH_SUMMARY_BAR, ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Finds a file by key, applies transform and stores the result, checking neither the phase nor
     * the file's prior state, so callers that need those checks make them first. If the
     * transformed file is IMPORTING, currentIndex moves to it; otherwise currentIndex stays. The
     * default effects refresh only the summary bar and the task page.
     */
    private fun markFile(
        state: ImportTaskEnvelope,
        fileKey: String,
        nowMs: Long,
        effects: Set<ImportTaskEffect> = setOf(
            ImportTaskEffect.REFRESH_SUMMARY_BAR,
            ImportTaskEffect.REFRESH_TASK_PAGE,
        ),
        transform: (ImportTaskFile) -> ImportTaskFile,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(ImportTaskRejectReason.NO_ACTIVE_TASK, "markFile without task")
        // The first file with a matching key is used; an unknown key gives UNKNOWN_FILE with the
        // key as its detail.
        val index = task.files.indexOfFirst { it.key(task.deviceMac) == fileKey }
        if (index < 0) return reject(ImportTaskRejectReason.UNKNOWN_FILE, fileKey)
        val files = task.files.toMutableList().apply {
            this[index] = transform(this[index])
        }
        val currentIndex = if (files[index].state == ImportFileState.IMPORTING) {
            index
        } else {
            task.currentIndex
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(task = task.copy(files = files, currentIndex = currentIndex, updatedAtMs = nowMs)),
            effects,
        )
    }

    /**
     * MR20 files may only start in order: the task must be RUNNING, and the file must be the
     * current one and still WAITING. Other device types go straight to markFile without these
     * checks, so their currentIndex follows the file most recently marked importing.
     */
    private fun markFileImporting(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.MarkFileImporting,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(ImportTaskRejectReason.NO_ACTIVE_TASK, "markFile without task")
        if (task.deviceType == DeviceType.MR20) {
            val index = task.files.indexOfFirst { it.key(task.deviceMac) == mutation.fileKey }
            if (index < 0) return reject(ImportTaskRejectReason.UNKNOWN_FILE, mutation.fileKey)
            if (
                task.phase != ImportTaskPhase.RUNNING ||
                index != task.currentIndex ||
                task.files[index].state != ImportFileState.WAITING
            ) {
                return reject(
                    ImportTaskRejectReason.ILLEGAL_TRANSITION,
                    "MR20 start index=$index current=${task.currentIndex} " +
                        "state=${task.files[index].state} phase=${task.phase}",
                )
            }
        }
        return markFile(state, mutation.fileKey, mutation.nowMs) {
            it.copy(
                state = ImportFileState.IMPORTING,
                hasEverStarted = true,
            )
        }
    }

    /**
     * Marks an IMPORTING file FAILED without moving currentIndex or phase, unlike
     * failFileAndAdvance. A failure that arrives after the task has left RUNNING is refused as
     * late.
     */
    private fun markFileFailed(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.MarkFileFailed,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "file failure without task",
        )
        if (task.phase != ImportTaskPhase.RUNNING) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "late file failure from ${task.phase}",
            )
        }
        val file = task.fileByKey(mutation.fileKey) ?: return reject(
            ImportTaskRejectReason.UNKNOWN_FILE,
            mutation.fileKey,
        )
        if (file.state != ImportFileState.IMPORTING) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "file failure from ${file.state}")
        }
        return markFile(state, mutation.fileKey, mutation.nowMs) {
            it.copy(state = ImportFileState.FAILED, hasEverStarted = true)
        }
    }

    /**
     * Records a durably stored recording for a file; non-MR20 tasks may commit only an end-marker
     * completion. Repeating an earlier commit exactly on a DONE file is an accepted no-op, while a
     * different size, path or accepted loss on a DONE file is a conflict. A new commit needs a
     * RUNNING task and the current file in IMPORTING.
     */
    private fun commitFileImport(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.CommitFileImport,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "commit without task",
        )
        if (task.deviceType != DeviceType.MR20 && mutation.acceptedLoss?.isEndMarkerCompletion != true) {
            return reject(ImportTaskRejectReason.INVALID_FILE_COMMIT, "file commit requires an MR20 batch")
        }
        if (task.files.isEmpty()) {
            return reject(ImportTaskRejectReason.INVALID_FILE_COMMIT, "file commit requires an MR20 batch")
        }
        // An accepted loss must be valid and must declare exactly the committed authoritative
        // size.
        if (
            mutation.acceptedLoss != null &&
            (
                !mutation.acceptedLoss.valid ||
                    mutation.acceptedLoss.declaredBytes != mutation.authoritativeSizeBytes
                )
        ) {
            return reject(ImportTaskRejectReason.INVALID_FILE_COMMIT, "invalid accepted playable loss")
        }
        // && binds tighter than ||, so this reads as (size <= 0 and not an end-marker completion)
        // or a blank path. A zero or negative size is allowed only for end-marker completion, and
        // a blank path is always refused.
        if (
            mutation.authoritativeSizeBytes <= 0 &&
            mutation.acceptedLoss?.isEndMarkerCompletion != true ||
            mutation.localAudioPath.isBlank()
        ) return reject(ImportTaskRejectReason.INVALID_FILE_COMMIT, "size/path missing")
        val index = task.files.indexOfFirst { it.key(task.deviceMac) == mutation.fileKey }
        if (index < 0) return reject(ImportTaskRejectReason.UNKNOWN_FILE, mutation.fileKey)
        // COMPLETED, PARTIAL_DONE and PAUSED_EXHAUSTED pass this check only so a commit can reach
        // the DONE comparison below; a file not yet DONE is rejected in those phases further down.
        if (
            task.phase !in setOf(
                ImportTaskPhase.RUNNING,
                ImportTaskPhase.COMPLETED,
                ImportTaskPhase.PARTIAL_DONE,
                ImportTaskPhase.PAUSED_EXHAUSTED,
            )
        ) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "commit from ${task.phase}")
        }
        val existing = task.files[index]
        if (
            existing.state == ImportFileState.DONE &&
            (
                existing.authoritativeSizeBytes != mutation.authoritativeSizeBytes ||
                    existing.localAudioPath != mutation.localAudioPath ||
                    existing.acceptedLoss != mutation.acceptedLoss
                )
        ) {
            return reject(
                ImportTaskRejectReason.INVALID_FILE_COMMIT,
                "committed file conflicts with durable recording",
            )
        }
        // An exact repeat of an earlier commit returns the same envelope with no effects.
        if (existing.state == ImportFileState.DONE) {
            return ImportTaskReduceResult.Accepted(state, emptySet())
        }
        if (
            existing.state != ImportFileState.DONE &&
            task.phase != ImportTaskPhase.RUNNING
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "new file commit from ${task.phase}",
            )
        }
        if (
            existing.state != ImportFileState.DONE &&
            (existing.state != ImportFileState.IMPORTING || index != task.currentIndex)
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "MR20 commit index=$index current=${task.currentIndex} state=${existing.state}",
            )
        }
        val files = task.files.toMutableList().apply {
            this[index] = existing.copy(
                authoritativeSizeBytes = mutation.authoritativeSizeBytes,
                localAudioPath = mutation.localAudioPath,
                acceptedLoss = mutation.acceptedLoss,
                state = ImportFileState.DONE,
                hasEverStarted = true,
            )
        }
        // HERA_CLIP commits stop here: the file becomes DONE, but phase, currentIndex and
        // completedAtMs are left as they were.
        if (task.deviceType == DeviceType.HERA_CLIP) {
            return ImportTaskReduceResult.Accepted(
                state.copy(task = task.copy(files = files, updatedAtMs = mutation.nowMs)),
                setOf(
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                ),
            )
        }
        // The first WAITING file anywhere in the list becomes current. For example, [DONE, FAILED,
        // DONE] gives next -1 and completed false, so PARTIAL_DONE with currentIndex on the
        // committed file. [DONE, DONE] gives COMPLETED.
        val next = files.indexOfFirst { it.state == ImportFileState.WAITING }
        val completed = next < 0 && files.all { it.state == ImportFileState.DONE }
        val phase = when {
            next >= 0 -> ImportTaskPhase.RUNNING
            completed -> ImportTaskPhase.COMPLETED
            else -> ImportTaskPhase.PARTIAL_DONE
        }
        // Any earlier completedAtMs is kept once complete and is cleared otherwise;
        // ARM_COMPLETION_EXPIRY is emitted only in the completed case.
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    files = files,
                    currentIndex = if (next >= 0) next else index,
                    phase = phase,
                    preReconcilePhase = null,
                    updatedAtMs = mutation.nowMs,
                    completedAtMs = if (completed) task.completedAtMs ?: mutation.nowMs else null,
                ),
            ),
            buildSet {
                add(ImportTaskEffect.REFRESH_SUMMARY_BAR)
                add(ImportTaskEffect.REFRESH_TASK_PAGE)
                add(ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT)
                if (completed) add(ImportTaskEffect.ARM_COMPLETION_EXPIRY)
            },
        )
    }

    /**
     * MR20 only: marks a file FAILED and moves currentIndex to the next WAITING file after it, or
     * moves to PAUSED_EXHAUSTED at the same index when none remains. It is allowed from RUNNING or
     * PAUSED_EXHAUSTED, either for an IMPORTING file that is current or for an already FAILED file
     * being replayed.
     */
    private fun failFileAndAdvance(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.FailFileAndAdvance,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "file failure without task",
        )
        if (
            task.deviceType != DeviceType.MR20 ||
            task.phase !in setOf(ImportTaskPhase.RUNNING, ImportTaskPhase.PAUSED_EXHAUSTED)
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "MR20 file failure from ${task.phase}",
            )
        }
        val index = task.files.indexOfFirst {
            it.key(task.deviceMac) == mutation.fileKey
        }
        if (index < 0) return reject(ImportTaskRejectReason.UNKNOWN_FILE, mutation.fileKey)
        val target = task.files[index]
        // An IMPORTING file at any position other than currentIndex is refused, so only the file
        // currently in transfer can be failed this way.
        if (target.state == ImportFileState.IMPORTING && index != task.currentIndex) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "MR20 failure index=$index current=${task.currentIndex}",
            )
        }
        if (target.state != ImportFileState.IMPORTING && target.state != ImportFileState.FAILED) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "file failure from ${target.state}",
            )
        }
        // A repeated failure is only accepted if the task already advanced past this file.
        if (target.state == ImportFileState.FAILED) {
            // For example, failing index 1 in [DONE, FAILED, WAITING] expects currentIndex 2, and
            // in [DONE, FAILED, DONE] it expects 1. Any other currentIndex means the task has
            // moved differently since, so the replay is refused; an accepted replay recomputes the
            // same result.
            val expectedCurrent = task.files.indices.firstOrNull {
                it > index && task.files[it].state == ImportFileState.WAITING
            } ?: index
            if (task.currentIndex != expectedCurrent) {
                return reject(
                    ImportTaskRejectReason.ILLEGAL_TRANSITION,
                    "MR20 failure replay index=$index current=${task.currentIndex}",
                )
            }
        }
        val files = task.files.toMutableList().apply {
            this[index] = target.copy(
                state = ImportFileState.FAILED,
                hasEverStarted = true,
            )
        }
        // Only files after the failed one are candidates, so WAITING files earlier in the list are
        // not revisited. For example, [WAITING, IMPORTING] failing index 1 gives PAUSED_EXHAUSTED
        // with currentIndex 1.
        val next = files.indices.firstOrNull { candidate ->
            candidate > index && files[candidate].state == ImportFileState.WAITING
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = if (next != null) {
                        ImportTaskPhase.RUNNING
                    } else {
                        ImportTaskPhase.PAUSED_EXHAUSTED
                    },
                    preReconcilePhase = null,
                    files = files,
                    currentIndex = next ?: index,
                    updatedAtMs = mutation.nowMs,
                    completedAtMs = null,
                ),
            ),
            setOf(
                ImportTaskEffect.REFRESH_SUMMARY_BAR,
                ImportTaskEffect.REFRESH_TASK_PAGE,
                ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
            ),
        )
    }

    /**
     * For a HERA_CLIP task that is not COMPLETED, records WIFI_HANDOFF_INTERRUPTED as the
     * interruption reason. The phase becomes INTERRUPTED only if it was RUNNING and the caller
     * asked to wait for reconnect; otherwise only the reason changes.
     */
    private fun markCardWifiExitUnverified(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.MarkCardWifiExitUnverified,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "Card task missing",
        )
        if (
            task.deviceType != DeviceType.HERA_CLIP ||
            task.phase == ImportTaskPhase.COMPLETED
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "no active Card task",
            )
        }
        val phase = if (task.phase == ImportTaskPhase.RUNNING && mutation.waitForReconnect) {
            ImportTaskPhase.INTERRUPTED
        } else {
            task.phase
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = phase,
                    interruptionReason = ImportTaskInterruptionReason.WIFI_HANDOFF_INTERRUPTED,
                    updatedAtMs = mutation.nowMs,
                ),
            ),
            buildSet {
                add(ImportTaskEffect.REFRESH_SUMMARY_BAR)
                add(ImportTaskEffect.REFRESH_TASK_PAGE)
            },
        )
    }

    /**
     * Accepts proof of the card exit only while proof is still required and the task is still in
     * the phase the caller checked. In RECONCILING the reason becomes LINK_LOST; in any other
     * phase it is cleared.
     */
    private fun confirmCardWifiExit(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ConfirmCardWifiExit,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "Card task missing",
        )
        if (!task.requiresCardWifiExitProof() || task.phase != mutation.expectedPhase) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "Card exit owner changed during verification",
            )
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    interruptionReason = if (task.phase == ImportTaskPhase.RECONCILING) {
                        ImportTaskInterruptionReason.LINK_LOST
                    } else {
                        null
                    },
                    updatedAtMs = mutation.nowMs,
                ),
            ),
            setOf(ImportTaskEffect.REFRESH_SUMMARY_BAR, ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Moves the task to mutation.target when ImportTaskPhaseGraph allows it. The optional
     * expectedTask and expectedPhase work as compare-and-set guards: if the task or its phase
     * changed since the caller read them, nothing is applied.
     */
    private fun transition(state: ImportTaskEnvelope, mutation: ImportTaskMutation.Transition): ImportTaskReduceResult {
        val task = state.task ?: return reject(ImportTaskRejectReason.NO_ACTIVE_TASK, "transition without task")
        if (mutation.expectedTask != null && task != mutation.expectedTask) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "task queue changed before queue hold")
        }
        if (mutation.expectedPhase != null && task.phase != mutation.expectedPhase) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "task control changed before queue hold")
        }
        // A repeated INTERRUPTED to INTERRUPTED with a different reason bypasses the graph so the
        // reason can be updated; with the same reason the graph alone decides.
        val repeatedSystemInterruption = task.phase == ImportTaskPhase.INTERRUPTED &&
            mutation.target == task.phase &&
            mutation.interruptionReason != task.interruptionReason
        if (!repeatedSystemInterruption && !ImportTaskPhaseGraph.allows(task.phase, mutation.target)) {
            return reject(ImportTaskRejectReason.ILLEGAL_TRANSITION, "${task.phase} -> ${mutation.target}")
        }
        // While card exit proof is still required, the existing interruption reason is kept for
        // every target, so no transition can erase it.
        val preservedCardWifiProof = task.requiresCardWifiExitProof()
        // Entering RECONCILING saves the old phase in preReconcilePhase for reconcileTimedOut, and
        // any other target clears it. The interruption reason is kept for card-proof tasks and for
        // RECONCILING, and taken from the mutation for INTERRUPTED. It is also kept when a
        // reconcile that began in INTERRUPTED or PAUSED_AWAITING_USER lands in
        // PAUSED_AWAITING_USER; every other case clears it.
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = mutation.target,
                    preReconcilePhase = if (mutation.target == ImportTaskPhase.RECONCILING) {
                        task.phase
                    } else {
                        null
                    },
                    interruptionReason = when {
                        preservedCardWifiProof -> task.interruptionReason
                        mutation.target == ImportTaskPhase.RECONCILING -> task.interruptionReason
                        mutation.target == ImportTaskPhase.INTERRUPTED -> mutation.interruptionReason
                        mutation.target == ImportTaskPhase.PAUSED_AWAITING_USER &&
                            task.phase == ImportTaskPhase.RECONCILING &&
                            task.preReconcilePhase in setOf(
                                ImportTaskPhase.INTERRUPTED,
                                ImportTaskPhase.PAUSED_AWAITING_USER,
                            ) -> task.interruptionReason
                        else -> null
                    },
                    automaticRecoveryAttempts = when {
                        // Any HERA_CLIP transition into or out of PAUSED_RECORDING sets
                        // automaticRecoveryAttempts to 3; every other transition keeps the count.
                        task.deviceType == DeviceType.HERA_CLIP &&
                            (
                                mutation.target == ImportTaskPhase.PAUSED_RECORDING ||
                                    task.phase == ImportTaskPhase.PAUSED_RECORDING
                                ) -> 3
                        else -> task.automaticRecoveryAttempts
                    },
                    updatedAtMs = mutation.nowMs,
                    completedAtMs = if (mutation.target == ImportTaskPhase.COMPLETED) {
                        mutation.nowMs
                    } else {
                        null
                    },
                ),
            ),
            buildSet {
                // completedAtMs is set to nowMs only for a COMPLETED target and cleared otherwise,
                // and ARM_COMPLETION_EXPIRY is added only in that case.
                add(ImportTaskEffect.REFRESH_SUMMARY_BAR)
                add(ImportTaskEffect.REFRESH_TASK_PAGE)
                if (mutation.target == ImportTaskPhase.COMPLETED) {
                    add(ImportTaskEffect.ARM_COMPLETION_EXPIRY)
                }
            },
        )
    }

    /**
     * Repairs the stored task after a process restart. When ImportTaskRelaunchPolicy says the
     * device and phase release a stopped owner, the task is removed. Its unfinished files are
     * deferred, its outcome-unknown files join pending review, and its manual admissions and file
     * recoveries are dropped. Otherwise the phase and interruption reason are recomputed in place.
     */
    private fun appRelaunched(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.AppRelaunched,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(
            ImportTaskRejectReason.NO_ACTIVE_TASK,
            "relaunch without task",
        )
        if (ImportTaskRelaunchPolicy.releasesStoppedOwner(task.deviceType, task.phase)) {
            // If no scope can be built or the deferred keys would pass the cap, the relaunch is
            // rejected and the stopped task stays stored.
            val deferredChoices = deferTaskFiles(state, task, mutation.nowMs)
                ?: return reject(
                    ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                    "stopped file scope unavailable",
                )
            val uncertain = upsertPendingReview(
                state.pendingReview,
                task.outcomeUnknownFiles.map { file ->
                    ImportTaskPendingReview.from(task.deviceMac, file, mutation.nowMs)
                },
            )
            // Manual admissions go if they name this task or share its device type and MAC
            // (case-insensitive). File recoveries go only when source task, device type and MAC
            // all match.
            return ImportTaskReduceResult.Accepted(
                state.copy(
                    task = null,
                    connectionChoices = deferredChoices,
                    pendingReview = uncertain,
                    pendingManualAdmissions = state.pendingManualAdmissions.filterNot { journal ->
                        journal.transferTaskId == task.taskId ||
                            journal.scope.deviceType == task.deviceType &&
                            journal.scope.normalizedMac.equals(task.deviceMac, ignoreCase = true)
                    },
                    pendingFileRecoveries = state.pendingFileRecoveries.filterNot { recovery ->
                        recovery.sourceTaskId == task.taskId &&
                            recovery.deviceType == task.deviceType &&
                            recovery.deviceMac.equals(task.deviceMac, ignoreCase = true)
                    },
                ),
                setOf(
                    ImportTaskEffect.RELEASE_OWNER,
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                    ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
                ),
            )
        }
        val files = task.files
        val filesChanged = files.size != task.files.size
        if (filesChanged && files.isEmpty()) {
            return ImportTaskReduceResult.Accepted(
                state.copy(task = null),
                setOf(
                    ImportTaskEffect.REFRESH_SUMMARY_BAR,
                    ImportTaskEffect.REFRESH_TASK_PAGE,
                    ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                    ImportTaskEffect.RELEASE_OWNER,
                ),
            )
        }
        // A RUNNING task whose process was ended at the user's request lands in PAUSED_USER; every
        // other case uses the landing phase ImportTaskRelaunchPolicy gives for the phase and
        // preReconcilePhase.
        val repaired = if (
            mutation.previousProcessExit == ImportProcessExit.USER_REQUESTED &&
            task.phase == ImportTaskPhase.RUNNING
        ) {
            ImportTaskPhase.PAUSED_USER
        } else {
            ImportTaskRelaunchPolicy.landingFor(task.phase, task.preReconcilePhase)
        }
        // Card-proof tasks keep their reason. Otherwise, a SYSTEM exit while RUNNING on HERA_CLIP
        // or MR20 becomes PROCESS_RESTART, and a SYSTEM exit landing in INTERRUPTED or
        // PAUSED_AWAITING_USER keeps the old reason. Every other case clears it.
        val repairedInterruptionReason = if (task.requiresCardWifiExitProof()) {
            task.interruptionReason
        } else {
            when {
                mutation.previousProcessExit == ImportProcessExit.SYSTEM &&
                    task.phase == ImportTaskPhase.RUNNING &&
                    task.deviceType in setOf(DeviceType.HERA_CLIP, DeviceType.MR20) ->
                    ImportTaskInterruptionReason.PROCESS_RESTART
                mutation.previousProcessExit == ImportProcessExit.SYSTEM &&
                    repaired in setOf(
                        ImportTaskPhase.INTERRUPTED,
                        ImportTaskPhase.PAUSED_AWAITING_USER,
                    ) -> task.interruptionReason
                else -> null
            }
        }
        // A relaunch that leaves both the phase and the interruption reason as they were is
        // rejected instead of being accepted as a no-op.
        if (!filesChanged && repaired == task.phase &&
            repairedInterruptionReason == task.interruptionReason
        ) {
            return reject(ImportTaskRejectReason.PHASE_UNCHANGED, "relaunch keeps phase=${task.phase}")
        }
        // currentIndex is re-resolved by key: the old current file if found, else the first
        // resumable file, else 0.
        val currentKey = task.currentFile?.key(task.deviceMac)
        val currentIndex = files.indexOfFirst { it.key(task.deviceMac) == currentKey }
            .takeIf { it >= 0 }
            ?: files.indexOfFirst { it.state.isResumable() }
                .takeIf { it >= 0 }
                ?: 0
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = repaired,
                    preReconcilePhase = null,
                    interruptionReason = repairedInterruptionReason,
                    files = files,
                    currentIndex = currentIndex,
                    updatedAtMs = mutation.nowMs,
                ),
            ),
            buildSet {
                add(ImportTaskEffect.REFRESH_SUMMARY_BAR)
                add(ImportTaskEffect.REFRESH_TASK_PAGE)
                if (filesChanged) add(ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT)
            },
        )
    }

    /**
     * Ends a RECONCILING phase that ran out of time by returning to the phase saved in
     * preReconcilePhase, or to INTERRUPTED when none was saved, and clears the saved value.
     */
    private fun reconcileTimedOut(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ReconcileTimedOut,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(ImportTaskRejectReason.NO_ACTIVE_TASK, "timeout without task")
        if (task.phase != ImportTaskPhase.RECONCILING) {
            return reject(ImportTaskRejectReason.NOT_RECONCILING, "phase=${task.phase}")
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = task.copy(
                    phase = task.preReconcilePhase ?: ImportTaskPhase.INTERRUPTED,
                    preReconcilePhase = null,
                    updatedAtMs = mutation.nowMs,
                ),
            ),
            setOf(ImportTaskEffect.REFRESH_SUMMARY_BAR, ImportTaskEffect.REFRESH_TASK_PAGE),
        )
    }

    /**
     * Removes import state for one device. The task is considered only if
     * DeviceImportCleanupPolicy matches it to the device, so a task for another device is kept.
     * The old transport must have exited, and a matching task must also pass canClear.
     */
    private fun clearDeviceImports(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ClearDeviceImports,
    ): ImportTaskReduceResult {
        val task = state.task?.takeIf { DeviceImportCleanupPolicy.matches(it, mutation.device) }
        // && binds tighter than ||, so this reads as: transport not exited, or (a matching task
        // exists and cannot be cleared).
        if (!mutation.oldTransportExited || task != null && !DeviceImportCleanupPolicy.canClear(task)) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                "device cleanup requires a static task and exited transport",
            )
        }
        val cleanRecovery = mutation.forgetFileRecoveries
        // With forgetFileRecoveries, the device's connection choices are dropped outright.
        // Otherwise a matching task's unfinished files are deferred into a paused choice, and with
        // no matching task the choices stay as they are. The first branch wins, so nothing is
        // deferred when recoveries are forgotten.
        val nextConnectionChoices = when {
            cleanRecovery -> state.connectionChoices.filterNot {
                it.scope.deviceType == mutation.device.type &&
                    it.scope.normalizedMac == mutation.device.normalizedMac
            }
            task != null -> deferTaskFiles(state, task, mutation.nowMs)
                ?: return reject(
                    ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                    "switched batch scope or capacity unavailable",
                )
            else -> state.connectionChoices
        }
        // The task field stays when nothing matched. Manual admissions and pending reviews for the
        // device are always removed, but file recoveries and lastDeferredBatch only when
        // forgetFileRecoveries is set. Pending reviews are matched by normalized MAC alone, and
        // RELEASE_OWNER is emitted even when no task matched.
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = if (task == null) state.task else null,
                connectionChoices = nextConnectionChoices,
                pendingManualAdmissions = state.pendingManualAdmissions.filterNot {
                    it.scope.deviceType == mutation.device.type &&
                        it.scope.normalizedMac == mutation.device.normalizedMac
                },
                pendingFileRecoveries = state.pendingFileRecoveries.filterNot {
                    cleanRecovery &&
                        it.deviceType == mutation.device.type &&
                        DeviceBindingState.normalizeMac(it.deviceMac) == mutation.device.normalizedMac
                },
                lastDeferredBatch = state.lastDeferredBatch.takeUnless {
                    cleanRecovery &&
                        it != null &&
                        DeviceImportCleanupPolicy.matches(it, mutation.device)
                },
                pendingReview = state.pendingReview.filterNot {
                    DeviceBindingState.normalizeMac(it.deviceMac) == mutation.device.normalizedMac
                },
            ),
            setOf(
                ImportTaskEffect.RELEASE_OWNER,
                ImportTaskEffect.REFRESH_SUMMARY_BAR,
                ImportTaskEffect.REFRESH_TASK_PAGE,
                ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
                ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
            ),
        )
    }

    /**
     * Returns the connection choices with this task's non-DONE file keys recorded as a stop pause.
     * It reuses the choice for this epoch and device scope, or creates one with session id
     * batch-<taskId>, and returns null when no scope can be made or the key cap would be passed.
     * Otherwise the scope's choice is replaced by the paused one at the end of the list.
     */
    private fun deferTaskFiles(
        state: ImportTaskEnvelope,
        task: ImportTask,
        nowMs: Long,
    ): List<DeviceImportConnectionChoice>? {
        val scope = DeviceImportPresentationScope.of(
            accountEpoch = state.accountEpoch,
            device = DeviceRef(task.deviceMac, task.deviceType),
        ) ?: return null
        // singleOrNull also yields null when more than one choice shares the scope, in which case
        // a fresh choice is created.
        val choice = state.connectionChoices.singleOrNull { it.scope == scope }
            ?: DeviceImportConnectionChoice(scope = scope, sessionId = "batch-${task.taskId}")
        val selected = task.files
            .filterNot { it.state == ImportFileState.DONE }
            .map { it.key(task.deviceMac) }
            .toSet()
        // The cap counts the union of newly selected keys and keys the choice's pause already
        // deferred, so a shared key counts once. For example, 4990 selected plus 20 existing with
        // 5 in common gives 5005, which is refused.
        if ((selected + choice.pause?.deferredFileKeys.orEmpty()).size > 5000) return null
        val paused = DeviceImportConnectionPolicy.pauseAccepted(
            choice = choice,
            requestId = "stop-${task.taskId}",
            acceptedAtMs = nowMs,
            deferredFileKeys = selected,
        )
        return state.connectionChoices.filterNot { it.scope == scope } + paused
    }

    /**
     * Removes the active task for a given clear reason. A card task still waiting on exit proof
     * can be cleared only by a proven user stop from STOP_RECONCILING. The reason itself must
     * allow the task. TRANSPORT_NOT_STARTED also needs every file untouched and no handover
     * journal for this task that still holds a previous task.
     */
    private fun clearTask(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ClearTask,
    ): ImportTaskReduceResult {
        val task = state.task ?: return reject(ImportTaskRejectReason.NO_ACTIVE_TASK, "clear without task")
        val cardStopExitProven = mutation.cardStopExitProven &&
            mutation.reason == ImportTaskClearReason.USER_STOP_CONFIRMED &&
            task.phase == ImportTaskPhase.STOP_RECONCILING
        if (task.requiresCardWifiExitProof() && !cardStopExitProven) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                "previous Card file stream exit is unverified",
            )
        }
        if (!mutation.reason.allows(task)) {
            return reject(ImportTaskRejectReason.ILLEGAL_CLEAR_REASON, "${mutation.reason} from ${task.phase}")
        }
        if (
            mutation.reason == ImportTaskClearReason.TRANSPORT_NOT_STARTED &&
            task.files.any {
                it.hasEverStarted == true ||
                    it.manualSelectionAccepted == true ||
                    it.state != ImportFileState.WAITING ||
                    it.authoritativeSizeBytes != null ||
                    it.localAudioPath != null
            }
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                "start or admission already accepted",
            )
        }
        if (
            mutation.reason == ImportTaskClearReason.TRANSPORT_NOT_STARTED &&
            state.pendingManualAdmissions.any {
                it.transferTaskId == task.taskId && it.previousTask != null
            }
        ) {
            return reject(
                ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                "handover must restore its original task",
            )
        }
        // Outcome-unknown files are merged into pending review for every reason. Only a user stop
        // or a user finish defers the remaining files, and a failed deferral blocks the clear.
        val uncertain = upsertPendingReview(
            state.pendingReview,
            task.outcomeUnknownFiles.map { ImportTaskPendingReview.from(task.deviceMac, it, mutation.nowMs) },
        )
        val deferredChoices = when (mutation.reason) {
            ImportTaskClearReason.USER_STOP_CONFIRMED,
            ImportTaskClearReason.USER_FINISHED,
            -> deferTaskFiles(state, task, mutation.nowMs) ?: return reject(
                ImportTaskRejectReason.ILLEGAL_CLEAR_REASON,
                "stopped file scope or capacity unavailable",
            )
            else -> state.connectionChoices
        }
        // Manual admissions naming this task are always dropped; those for the same device type
        // and MAC go too, unless the reason is TRANSPORT_NOT_STARTED or COMPLETED_EXPIRED. The
        // pending-review badge refreshes only when the task had outcome-unknown files.
        return ImportTaskReduceResult.Accepted(
            state.copy(
                task = null,
                connectionChoices = deferredChoices,
                pendingReview = uncertain,
                pendingManualAdmissions = state.pendingManualAdmissions.filterNot { journal ->
                    journal.transferTaskId == task.taskId ||
                        mutation.reason != ImportTaskClearReason.TRANSPORT_NOT_STARTED &&
                        mutation.reason != ImportTaskClearReason.COMPLETED_EXPIRED &&
                        journal.scope.deviceType == task.deviceType &&
                        journal.scope.normalizedMac.equals(task.deviceMac, ignoreCase = true)
                },
            ),
            buildSet {
                add(ImportTaskEffect.REFRESH_SUMMARY_BAR)
                add(ImportTaskEffect.REFRESH_TASK_PAGE)
                add(ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT)
                add(ImportTaskEffect.RELEASE_OWNER)
                if (task.outcomeUnknownFiles.isNotEmpty()) add(ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE)
            },
        )
    }

    /**
     * Removes every pending-review entry with the file key, matched by key alone, and rejects a
     * key that has no entry.
     */
    private fun resolvePendingReview(
        state: ImportTaskEnvelope,
        mutation: ImportTaskMutation.ResolvePendingReview,
    ): ImportTaskReduceResult {
        if (state.pendingReview.none { it.fileKey == mutation.fileKey }) {
            return reject(ImportTaskRejectReason.UNKNOWN_FILE, "pendingReview ${mutation.fileKey}")
        }
        return ImportTaskReduceResult.Accepted(
            state.copy(
                pendingReview = state.pendingReview.filterNot { it.fileKey == mutation.fileKey },
            ),
            setOf(
                ImportTaskEffect.REFRESH_PENDING_REVIEW_BADGE,
                ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT,
            ),
        )
    }

    /**
     * Replaces existing entries whose key appears in incoming and then appends the incoming ones,
     * so a key already under review is refreshed, not duplicated. For example, existing a, b with
     * incoming b, c gives a, new b, c.
     */
    internal fun upsertPendingReview(
        existing: List<ImportTaskPendingReview>,
        incoming: List<ImportTaskPendingReview>,
    ): List<ImportTaskPendingReview> {
        // An empty incoming list returns the existing list as it is, with no cap applied.
        if (incoming.isEmpty()) return existing
        val incomingKeys = incoming.map { it.fileKey }.toSet()
        val merged = existing.filterNot { it.fileKey in incomingKeys } + incoming
        // Up to 500 entries keep their merge order; above that, the list is re-sorted newest first
        // by markedAtMs and trimmed, so 510 entries lose the 10 oldest.
        if (merged.size <= 500) return merged
        // Over the cap only the newest entries are kept.
        return merged
            .sortedByDescending { it.markedAtMs }
            .take(500)
    }

    /**
     * Every rejection path above builds its result here from a reason and a detail string.
     */
    private fun reject(reason: ImportTaskRejectReason, detail: String): ImportTaskReduceResult.Rejected {
        return ImportTaskReduceResult.Rejected(reason = reason, detail = detail)
    }
}
