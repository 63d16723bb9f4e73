/*
 * Decides manual admission from an ImportTaskEnvelope without changing it. prepare either returns
 * the pending journal for an identical replay, builds a new journal from the scope's single
 * connection choice and current task, or returns null when the request conflicts.
 * isFreshAutomaticQueueFile marks the automatic queue items that admission may take over.
 * permitsExistingAutomaticFile tells a running automatic task whether a file may continue while a
 * journal is pending, and otherwise leaves the decision to DeviceImportConnectionPolicy.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Pure durable checks for supervised manual admission.
 */
internal object DeviceManualImportJournalPolicy {
    fun prepare(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        requestId: String,
        transferFiles: List<ImportTaskFile>,
        cloudClaims: List<DeviceManualImportCloudClaim>,
        deferAutomaticRemainder: Boolean,
        nowMs: Long,
        localOnly: Boolean = false,
        localDeletionConfirmation: String? = null,
        deferredFileKeys: Set<String>? = null
    ): DeviceManualImportJournal? {
        if (scope.accountEpoch != state.accountEpoch) return null
        // While any journal is pending for this scope, no new one is built. The pending journal is
        // returned only if it is the only one and every request field matches; nowMs is not
        // compared, so a replay keeps the original createdAtMs.
        state.pendingManualAdmissions.filter { it.scope == scope }.takeIf { it.isNotEmpty() }?.let { pending ->
            return pending.singleOrNull()?.takeIf {
                it.requestId == requestId &&
                    it.transferFiles == transferFiles &&
                    it.cloudClaims == cloudClaims &&
                    it.deferAutomaticRemainder == deferAutomaticRemainder &&
                    it.localOnly == localOnly &&
                    it.localDeletionConfirmation == localDeletionConfirmation &&
                    it.deferredFileKeys == deferredFileKeys
            }
        }

        // More than one choice for the scope rejects the request; no choice leaves
        // connectionChoice null.
        val connectionChoice = state.connectionChoices
            .filter { it.scope == scope }
            .also { if (it.size > 1) return null }
            .singleOrNull()
        // When there is no choice or its end is confirmed, a new "connection-<requestId>" session
        // starts; otherwise the choice's session is reused, so requireNotNull below cannot throw.
        val ending = connectionChoice?.endConfirmed ?: true
        val existingTask = state.task?.takeIf {
            it.deviceType == scope.deviceType && it.deviceMac.equals(scope.normalizedMac, true)
        }
        val requestedKeys = (transferFiles.map { it.key(scope.normalizedMac) } +
            cloudClaims.map(DeviceManualImportCloudClaim::fileKey)).toSet()
        val isIdempotentReplayCandidate =
            connectionChoice?.lastAccepted?.requestId == requestId
        // A requested key that is already in the device's task blocks admission. The exceptions
        // are fresh automatic items and the case where the connection last accepted this same
        // requestId.
        if (existingTask?.files
                ?.any { it.key(scope.normalizedMac) in requestedKeys &&
                    // Fresh automatic queue items have never run, so admission may
                    // take over exactly such an item.
                    !DeviceManualImportJournalPolicy.isFreshAutomaticQueueFile(
                        existingTask,
                        it
                    ) && !isIdempotentReplayCandidate
                } == true
        ) return null
        // A file that is mid-transfer in a running task but was not requested is kept as a
        // retained started key, together with its task id.
        val exceptionalRetainedKey = existingTask
            ?.takeIf { it.phase == ImportTaskPhase.RUNNING }
            ?.currentFile
            ?.takeIf { it.state == ImportFileState.IMPORTING && it.key(scope.normalizedMac) !in requestedKeys }
            ?.key(scope.normalizedMac)

        // queueVerifiedForSession is true when there is no choice and false when the choice's end
        // is confirmed. A journal that fails isValid gives null.
        return DeviceManualImportJournal(
            scope = scope,
            requestId = requestId,
            sessionId = if (ending) "connection-$requestId" else requireNotNull(connectionChoice).sessionId,
            previousSessionId = connectionChoice?.sessionId,
            startsNewSession = ending,
            queueVerifiedForSession = connectionChoice?.let { !it.endConfirmed && it.queueVerified } ?: true,
            createdAtMs = nowMs,
            deferAutomaticRemainder = deferAutomaticRemainder,
            transferFiles = transferFiles,
            cloudClaims = cloudClaims,
            retainedTaskId = exceptionalRetainedKey?.let { existingTask?.taskId },
            retainedStartedFileKeys = setOfNotNull(exceptionalRetainedKey),
            preparedTaskId = existingTask?.taskId,
            preparedTaskAttemptId = existingTask?.attemptId,
            preparedTaskPhase = existingTask?.phase,
            localOnly = localOnly,
            localDeletionConfirmation = localDeletionConfirmation,
            deferredFileKeys = deferredFileKeys
        ).takeIf { it.isValid(state.accountEpoch) }
    }

    /** True for an automatic queue file that never started and carries no manual or recovery state. */
    fun isFreshAutomaticQueueFile(task: ImportTask, file: ImportTaskFile): Boolean =
        task.origin == SyncStartOrigin.AUTO &&
            file.state == ImportFileState.WAITING &&
            file.hasEverStarted == false &&
            file.manualSelectionId == null &&
            file.manualSelectionAccepted != true &&
            file.authoritativeSizeBytes == null &&
            file.localAudioPath == null &&
            file.bleShortReadRecovery == null &&
            file.acceptedLoss == null

    /**
     * Returns false if the file is selected by the pending journal or if more than one journal is
     * pending for the scope.
     */
    fun permitsExistingAutomaticFile(
        state: ImportTaskEnvelope,
        scope: DeviceImportPresentationScope,
        fileKey: String,
        taskId: String
    ): Boolean {
        if (scope.accountEpoch != state.accountEpoch) return false
        state.pendingManualAdmissions.filter { it.scope == scope }.also {
            if (it.size > 1) return false
        }.singleOrNull()?.let { journal ->
            if (fileKey in journal.selectedKeys) return false
            // While the remainder is deferred, only the retained started file of the retained task
            // may continue. For example, task "t1" with retained key "k" permits "k" on "t1" and
            // refuses every other key.
            if (journal.deferAutomaticRemainder) {
                return journal.retainedTaskId == taskId && fileKey in journal.retainedStartedFileKeys
            }
        }
        // When no journal is pending or it does not defer, the unique connection choice for the
        // scope decides; the choice is null if there are none or several.
        return DeviceImportConnectionPolicy.permitsAutomaticFile(
            state.connectionChoices.singleOrNull { it.scope == scope },
            scope,
            fileKey,
            taskId
        )
    }

}
