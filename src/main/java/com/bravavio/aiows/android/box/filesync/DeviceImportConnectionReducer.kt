/*
 * Applies one connection mutation to an import task envelope and returns either a rejection or an
 * accepted envelope with follow-up effects. It first validates the mutation's identifier and the
 * capacity for connection choices. It then derives a replacement choice for the mutation's scope,
 * and along the way may rewrite the task's file list or the pending manual admissions. A null
 * replacement commits only the admission changes, with no effects. Otherwise the scope's choice is
 * swapped in, and the task page refresh and reviewable count recomputation are requested.
 */
package com.bravavio.aiows.android.box.filesync

internal object DeviceImportConnectionReducer {
    fun reduce(
        state: ImportTaskEnvelope,
        mutation: DeviceImportConnectionMutation
    ): ImportTaskReduceResult {
        // Each variant supplies the identifier that gets validated: the request id for Pause, the
        // new session id for Verify, the session id for End, and the proof's request id for
        // NewRecording.
        val mutationId = when (mutation) {
            is DeviceImportConnectionMutation.Pause -> mutation.requestId
            is DeviceImportConnectionMutation.Verify -> mutation.newSessionId
            is DeviceImportConnectionMutation.End -> mutation.sessionId
            is DeviceImportConnectionMutation.NewRecording -> mutation.proof.requestId
        }
        // Rejects blank identifiers and identifiers longer than 160 characters. Adding a scope
        // that has no choice yet is refused once 256 choices exist, but a scope that already has a
        // choice can still be updated at that cap.
        if (mutationId.isBlank() || mutationId.length > 160 ||
            (state.connectionChoices.none { it.scope == mutation.scope } &&
                state.connectionChoices.size >= 256)) {
            return ImportTaskReduceResult.Rejected(
                ImportTaskRejectReason.ILLEGAL_TRANSITION,
                "invalid or full logical connection state"
            )
        }
        val scope = mutation.scope
        val projected = state.connectionChoices.singleOrNull { it.scope == scope }
        var taskUpdate = state.task
        var pendingAdmissionsUpdate = state.pendingManualAdmissions
        val projectedUpdate = when (mutation) {
            is DeviceImportConnectionMutation.Pause -> {
                val existing = projected
                // A fresh choice is built when there is none or the existing one has its end
                // confirmed. Its fifth flag is true only when no choice existed before.
                val choice = if (existing == null || existing.endConfirmed) {
                    DeviceImportConnectionChoice(
                        scope,
                        "connection-${mutation.requestId}",
                        false,
                        null,
                        existing?.endConfirmed != true,
                        emptySet(),
                        null
                    )
                } else {
                    existing
                }
                // The task is considered only when it belongs to the same device type and to the
                // same MAC address, compared ignoring case.
                val task = state.task?.takeIf {
                    it.deviceType == scope.deviceType &&
                        it.deviceMac.equals(scope.normalizedMac, true)
                }
                // currentKey is non-null only while the task is RUNNING and its current file is
                // IMPORTING.
                val currentKey =
                    task
                        ?.takeIf { it.phase == ImportTaskPhase.RUNNING }
                        ?.currentFile
                        ?.takeIf { it.state == ImportFileState.IMPORTING }
                        ?.key(scope.normalizedMac)
                if (task != null) {
                    // Drops fresh automatic queue files. Every remaining unfinished file, except
                    // the one being imported, has hasEverStarted reset so it counts as not
                    // started.
                    val retainedFiles =
                        task.files
                            .filterNot { file ->
                                DeviceManualImportJournalPolicy.isFreshAutomaticQueueFile(
                                    task,
                                    file
                                )
                            }
                            .map { file ->
                                if (
                                    file.key(task.deviceMac) != currentKey &&
                                    file.state != ImportFileState.DONE
                                ) {
                                    file.copy(hasEverStarted = false)
                                } else {
                                    file
                                }
                            }
                    // The task becomes null if no files remain. currentIndex is found by the old
                    // current file's key. If that file was dropped, -1 is coerced to 0, so the
                    // index points at the first remaining file.
                    taskUpdate =
                        retainedFiles.takeIf { it.isNotEmpty() }?.let { files ->
                            val currentIndex =
                                files.indexOfFirst {
                                    it.key(task.deviceMac) == task.currentFile?.key(task.deviceMac)
                                }
                            task.copy(files = files, currentIndex = currentIndex.coerceAtLeast(0))
                        }
                }
                // The task id and the single in-flight key are passed only when a file was
                // actively importing. Otherwise they are null and an empty set.
                DeviceImportConnectionPolicy.pauseAccepted(
                    choice,
                    mutation.requestId,
                    mutation.nowMs,
                    task?.taskId.takeIf { currentKey != null },
                    setOfNotNull(currentKey)
                )
            }
            is DeviceImportConnectionMutation.Verify -> {
                val candidateServer =
                    state.pendingManualAdmissions.singleOrNull { it.scope == scope }
                // The choice stays unchanged when the admission's connection ended during
                // preparation. It also stays unchanged when the admission does not start a new
                // session and the current choice has its end confirmed.
                if (candidateServer?.connectionEndedDuringPreparation == true ||
                    (candidateServer?.startsNewSession == false &&
                        projected?.endConfirmed == true)
                ) {
                    projected
                } else if (candidateServer?.startsNewSession == true) {
                    // A verified queue settles a new-session admission: the admission is marked
                    // verified and no longer starting a new session. The fresh choice uses the
                    // admission's session id, not mutation.newSessionId.
                    if (mutation.queueVerified) {
                        pendingAdmissionsUpdate =
                            pendingAdmissionsUpdate.map { admission ->
                                if (admission == candidateServer) {
                                    admission.copy(
                                        sessionId = admission.sessionId,
                                        startsNewSession = false,
                                        queueVerifiedForSession = true
                                    )
                                } else {
                                    admission
                                }
                            }
                        DeviceImportConnectionChoice(
                            scope,
                            candidateServer.sessionId,
                            false,
                            null,
                            true,
                            emptySet(),
                            null
                        )
                    } else {
                        projected
                    }
                } else {
                    // This branch covers two cases, no pending admission for the scope or an
                    // admission that does not start a new session. Both are delegated to the
                    // policy.
                    DeviceImportConnectionPolicy.verifiedConnection(
                        projected,
                        scope,
                        mutation.queueVerified,
                        mutation.newSessionId,
                        mutation.catalogKeys
                    )
                }
            }
            is DeviceImportConnectionMutation.End -> {
                // Flags the matching admission, so a later Verify for this scope keeps the
                // projected choice unchanged.
                pendingAdmissionsUpdate =
                    pendingAdmissionsUpdate.map { admission ->
                        if (
                            admission.scope == scope && admission.sessionId == mutation.sessionId
                        ) {
                            admission.copy(connectionEndedDuringPreparation = true)
                        } else {
                            admission
                        }
                    }
                // End with no existing choice yields null, which leads to the admissions-only
                // result below.
                projected?.let {
                    DeviceImportConnectionPolicy.explicitEndConfirmed(
                        it,
                        scope,
                        mutation.sessionId
                    )
                }
            }
            is DeviceImportConnectionMutation.NewRecording ->
                projected?.let {
                    DeviceImportConnectionPolicy.recordNewRecording(it, mutation.proof)
                }
        }
        // On this path taskUpdate is not written back. Only the admission changes are kept.
        if (projectedUpdate == null) {
            return ImportTaskReduceResult.Accepted(
                state.copy(pendingManualAdmissions = pendingAdmissionsUpdate),
                emptySet()
            )
        }
        // Removes every choice for the scope before appending the new one, so each scope has
        // exactly one entry afterwards.
        val updated =
            state.copy(
                task = taskUpdate,
                connectionChoices = state.connectionChoices.filterNot { it.scope == scope } + projectedUpdate,
                pendingManualAdmissions = pendingAdmissionsUpdate
            )
        return ImportTaskReduceResult.Accepted(
            updated,
            setOf(
                ImportTaskEffect.REFRESH_TASK_PAGE,
                ImportTaskEffect.RECOMPUTE_REVIEWABLE_COUNT
            )
        )
    }
}
