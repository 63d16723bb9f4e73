/*
 * Implements the MR20 import lifecycle by forwarding each callback to the FileSyncCoordinator's
 * orchestrator, task repository, transports and recovery UI state. Most callbacks that change the
 * import follow one order: apply the change, record the reimport selection from the task it
 * returns, then release the MR20 foreground hold once that task has left RUNNING. The Wi-Fi
 * recovery callbacks share state on the coordinator: recoveryUi, retiredWifiRecoverySession and
 * the pending and explicit-return flags kept by the transports. Every callback that reserves or
 * records state does so through the repository, using the current wall-clock time.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so every decision reads the coordinator's live repository and
 * transports at the moment of the call.
 */
internal class Mr20ImportLifecycleAdapter(
    private val coordinator: FileSyncCoordinator,
) : Mr20ImportLifecycle {
    /**
     * Returns the orchestrator's answer unchanged; the recovery UI for this identity is cleared
     * only when the start was accepted.
     */
    override suspend fun onStarted(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean =
        coordinator.importTaskOrchestrator.onMr20FileImportStarted(file, identity).also { started ->
            if (started) coordinator.clearAutomaticRecoveryUi(identity, false)
        }

    /**
     * Any missing snapshot, task or current file gives false. Otherwise every listed condition
     * must hold. For example, a file listed at 1000 bytes whose current entry now records 1200
     * bytes is refused.
     */
    override suspend fun onContinued(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean {
        val envelope = coordinator.importTaskRepository.snapshot() ?: return false
        val task = envelope.task ?: return false
        val current = task.currentFile ?: return false
        // Both keys are built with the task's deviceMac, so the match depends only on the files
        // and not on a device named by the caller.
        return identity.sameAttempt(ImportTaskIdentity.of(envelope.accountEpoch, task)) &&
            task.phase == ImportTaskPhase.RUNNING &&
            current.state == ImportFileState.IMPORTING &&
            current.hasEverStarted == true &&
            current.key(task.deviceMac) == file.key(task.deviceMac) &&
            current.catalogSizeBytes == file.catalogSizeBytes &&
            !coordinator.mr20ImportStartBlocked()
    }

    override suspend fun reusePending(
        file: ImportTaskFile,
        identity: ImportTaskIdentity,
    ): ImportedRecordingEvent? {
        // Reads the repository's task flow rather than a snapshot. Reuse is offered only when a
        // reimport selection exists for the file's key; the event builder may still return null.
        val task = coordinator.importTaskRepository.task.value ?: return null
        val selection = Mr20ReimportSelections.selectionId(task, file.key(task.deviceMac))
        return selection?.let {
            Mr20PendingReimportReuse.event(coordinator.context, identity, file)
        }
    }

    override suspend fun onReused(event: ImportedRecordingEvent): ImportTaskApplyResult {
        // Takes the same commit path as a fresh import but never hands the recording to the cloud.
        val result = coordinator.importTaskOrchestrator.onMr20FileImportCommitted(event)
        (result as? ImportTaskApplyResult.Applied)?.task?.let(coordinator::noteReimportSelection)
        val task = (result as? ImportTaskApplyResult.Applied)?.task
        // A non-Applied result or a null task also gives a phase other than RUNNING, so any failed
        // commit releases the hold here.
        if (task?.phase != ImportTaskPhase.RUNNING) {
            coordinator.releaseMr20Foreground(event.identity)
        }
        return result
    }

    override suspend fun onCommitted(event: ImportedRecordingEvent): ImportTaskApplyResult {
        val result = coordinator.importTaskOrchestrator.onMr20FileImportCommitted(event)
        if (result is ImportTaskApplyResult.Applied) {
            result.task?.let(coordinator::noteReimportSelection)
            // A received proof managed by an explicit reimport is not handed to the cloud here.
            val ownerFingerprint = coordinator.currentOwnerFingerprint()
            // With no owner fingerprint there is no proof lookup, so cloudIntent ends up false and
            // the recording is released to the cloud.
            val importedProof = ownerFingerprint?.let { fingerprint ->
                coordinator.deletionCoordinator.persistence.latestProof(
                    fingerprint,
                    3,
                    deviceFileKey(event.recording),
                )
            }
            // This is true only when the fingerprint and the proof id are both present and
            // managesReceivedProof agrees. Every other path falls back to false and the cloud
            // release runs.
            val cloudIntent = ownerFingerprint?.let { fingerprint ->
                importedProof?.id?.let { proofId ->
                    Mr20ExplicitReimports.managesReceivedProof(
                        context = coordinator.context,
                        ownerFingerprint = fingerprint,
                        proofId = proofId,
                    )
                } ?: false
            } ?: false
            if (!cloudIntent) coordinator.releaseImportedRecordingToCloud(event, result.task)
        }
        val finishedTask = (result as? ImportTaskApplyResult.Applied)?.task
        // Unlike onReused, a non-Applied result keeps the hold, because the check needs an Applied
        // task that has left RUNNING.
        if (finishedTask != null && finishedTask.phase != ImportTaskPhase.RUNNING) {
            Log.i("FileSyncCoordinator", "MR20 云交接已结束，释放设备导入占用")
            coordinator.releaseMr20Foreground(event.identity)
        }
        return result
    }

    /**
     * The two also blocks run in order: the selection is noted first, and the hold is released
     * only for an Applied task that is no longer RUNNING.
     */
    override suspend fun onFileOpenFailed(
        file: ImportTaskFile,
        identity: ImportTaskIdentity,
    ): ImportTaskApplyResult = coordinator.importTaskOrchestrator.onMr20FileOpenFailed(file, identity)
        .also { result ->
            (result as? ImportTaskApplyResult.Applied)?.task
                ?.let(coordinator::noteReimportSelection)
        }
        .also { result ->
            val task = (result as? ImportTaskApplyResult.Applied)?.task
            if (task != null && task.phase != ImportTaskPhase.RUNNING) {
                coordinator.releaseMr20Foreground(identity)
            }
        }

    override fun onStatus(status: FileSyncStatus) {
        // Does not suspend. The status update is queued on the main dispatcher in the
        // coordinator's scope, so the caller returns before it is applied.
        coordinator.coordinatorScope.launch(Dispatchers.Main) {
            coordinator.onStatusUpdate(status)
        }
    }

    override fun onBleDataProgress(progress: Mr20BleDataProgress) {
        // Forwarded on the caller's thread without switching dispatcher.
        coordinator.mr20ImportTransport.onBleDataProgress(progress)
    }

    override suspend fun onWifiRecoveryPending(
        identity: ImportTaskIdentity,
        reason: String,
    ) {
        val envelope = coordinator.importTaskRepository.snapshot()
        // The snapshot task is used only when it belongs to the same attempt under the snapshot's
        // account epoch.
        val currentTask = envelope?.task
            ?.takeIf { task -> identity.sameAttempt(ImportTaskIdentity.of(envelope.accountEpoch, task)) }
        val file = currentTask?.currentFile
        // The recovery UI is set only when the current file has a catalog size. The transport
        // flag, the session record and the handoff retention below still run when this is skipped.
        if (file?.catalogSizeBytes != null) {
            coordinator.recoveryUi.value = AutomaticImportRecoveryUi(
                identity = identity,
                currentFile = file.key(identity.deviceMac),
                currentFileBytes = file.catalogSizeBytes,
            )
        }
        coordinator.mr20ImportTransport.noteWifiRecoveryPending(identity)
        // Remember the BLE session that handed over to WiFi for this attempt.
        BleDeviceManager.getInstance(coordinator.context)
            .currentDeviceControlSession()
            ?.let { session -> coordinator.retiredWifiRecoverySession = identity to session }
        // Runs last, after the transport and session have recorded the pending handoff.
        coordinator.importTaskOrchestrator.retainMr20WifiHandoff(identity)
    }

    override fun onWifiRecoveryAbandoned(identity: ImportTaskIdentity) {
        // Reverses the pending handoff: clears the UI and the transport flag, then releases the
        // hold and the BLE control channel.
        coordinator.clearAutomaticRecoveryUi(identity)
        coordinator.mr20ImportTransport.clearWifiRecoveryPending(identity)
        coordinator.releaseMr20Foreground(identity)
        // runCatching keeps an exception from the control-channel release from escaping this
        // non-suspending callback.
        runCatching { BleDeviceManager.getInstance(coordinator.context).onControlChannelReleased() }
    }

    override suspend fun claimWifiRecovery(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        requiredStep: Mr20WifiRecoveryStep,
        extraWifiSourceVerified: Boolean,
        verifiedHotspotStall: Boolean,
    ): Mr20WifiRecoveryStep =
        reserveMr20WifiRecovery(
            repository = coordinator.importTaskRepository,
            identity = identity,
            observedFile = file,
            requiredStep = requiredStep,
            now = System.currentTimeMillis(),
            extraWifiSourceVerified = extraWifiSourceVerified,
            verifiedHotspotStall = verifiedHotspotStall,
        ).also { step ->
            if (step == Mr20WifiRecoveryStep.BLE_FALLBACK) {
                // A BLE_FALLBACK result also marks the hotspot failed for this identity; every
                // other step is returned without side effects here.
                coordinator.mr20BleImportTransport.markHotspotFailed(identity)
            }
        }

    /**
     * The reservation gets two hooks: the candidate check requires that starts are not blocked and
     * that the transport holds an explicit return for this identity and token, and consume removes
     * that return.
     */
    override suspend fun claimExplicitWifiBleReturn(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        token: Any,
    ): Boolean = reserveMr20ExplicitWifiBleReturn(
        repository = coordinator.importTaskRepository,
        identity = identity,
        observedFile = file,
        isCandidateTarget = {
            !coordinator.mr20ImportStartBlocked() &&
                coordinator.mr20ImportTransport.hasExplicitWifiReturn(identity, token)
        },
        consumeCandidate = {
            coordinator.mr20ImportTransport.consumeExplicitWifiReturn(identity, token)
        },
        now = System.currentTimeMillis(),
    ).also { claimed ->
        // Once the return to BLE is claimed, the hotspot is marked as failed.
        if (claimed) coordinator.mr20BleImportTransport.markHotspotFailed(identity)
    }

    override suspend fun onShortReadDeferred(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        evidence: Mr20ShortReadIsolationEvidence,
    ): Boolean {
        // The file key uses the identity's deviceMac. Success means an Applied result; this
        // callback neither releases the hold nor touches the UI.
        val mutation = ImportFileRecoveryMutation.DeferShortRead(
            identity = identity,
            fileKey = file.key(identity.deviceMac),
            evidence = evidence,
            appliedAt = System.currentTimeMillis(),
        )
        val result = coordinator.importTaskRepository.apply(mutation)
        return result is ImportTaskApplyResult.Applied
    }

    override suspend fun onDeferredBatchReleased(
        identity: ImportTaskIdentity,
        transportExitConfirmed: Boolean,
    ): Boolean {
        // Returns before the try block, so a pending runtime transition leaves the hold and the
        // batch untouched.
        if (coordinator.mr20ImportTransport.isRuntimeTransitionPendingFor(identity)) return true
        // Starting at true means that if settlement throws, the finally block still releases the
        // hold.
        var settled = true
        // Kept as a lambda so the finally block checks the transports again at exit instead of
        // using an earlier value.
        val anyTransferStillActive = {
            coordinator.mr20BleImportTransport.hasAnyActiveTransfer() ||
                coordinator.mr20WifiImportTransport.hasAnyActiveTransfer()
        }
        return try {
            settleMr20DeferredBatchAfterExit(
                identity = identity,
                transportExitConfirmed = transportExitConfirmed,
                repository = coordinator.importTaskRepository,
                anyTransferStillActive = anyTransferStillActive,
                now = System.currentTimeMillis(),
                onReleasedToUser = {
                    coordinator.mr20ImportTransport.releaseCompletedBatch(identity)
                    coordinator.releaseMr20Foreground(identity)
                },
            ).also { settled = it }
        } finally {
            // Runs on every exit, including when settlement throws or returns false, so the
            // foreground hold is never left held, except that a false result keeps it for a
            // transfer still in progress. onReleasedToUser may already have released it, so this
            // second release must tolerate repeats.
            if (settled || !anyTransferStillActive()) coordinator.releaseMr20Foreground(identity)
        }
    }

    override suspend fun onShortReadNeedsUserWifi(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
    ): Boolean {
        val mutation = ImportTaskMutation.RecommendMr20WifiAfterLoss(
            identity = identity,
            fileKey = file.key(identity.deviceMac),
            appliedAt = System.currentTimeMillis(),
        )
        // A non-Applied mutation returns false and leaves the hold and the BLE control channel as
        // they were.
        val committed = coordinator.importTaskRepository.apply(mutation) is ImportTaskApplyResult.Applied
        if (!committed) return false
        coordinator.releaseMr20Foreground(identity)
        BleDeviceManager.getInstance(coordinator.context).onControlChannelReleased()
        return true
    }

    override suspend fun onControlRecoveryRequired(identity: ImportTaskIdentity): Boolean {
        // The orchestrator receives a callback built from the coordinator and decides the result.
        return coordinator.importTaskOrchestrator
            .markControlRecoveryRequired(identity, controlRecoveryRequiredCallback(coordinator))
    }

    override suspend fun claimBleShortReadRetry(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        observationId: String,
        declaredBytes: Long,
        receivedBytes: Long,
    ): Boolean {
        // A retry is permitted only when this observation is the sole one recorded.
        val mutation = ImportTaskMutation.ObserveMr20BleShortRead(
            identity = identity,
            fileKey = file.key(identity.deviceMac),
            observationId = observationId,
            declaredBytes = declaredBytes,
            receivedBytes = receivedBytes,
            observedAt = System.currentTimeMillis(),
        )
        val result = coordinator.importTaskRepository.apply(mutation)
        // With permitsRetry true and recorded ids ["a"], observation "a" returns true. Ids
        // ["a","b"] return false, and so do a non-Applied result and a null recovery.
        return (result as? ImportTaskApplyResult.Applied)?.task
            ?.currentFile?.bleShortReadRecovery
            ?.let { recovery -> recovery.permitsRetry && recovery.observationIds == listOf(observationId) }
            ?: false
    }

    override suspend fun onBatchFailed(
        identity: ImportTaskIdentity,
        reason: String,
    ) {
        // The explicit Wi-Fi return is retired before the failure is applied, so
        // hasExplicitWifiReturn no longer reports it for this identity.
        coordinator.mr20ImportTransport.retireExplicitWifiReturn(identity)
        coordinator.clearAutomaticRecoveryUi(identity)
        // The reason is cut to 160 characters before it is logged.
        Log.e("FileSyncCoordinator", "MR20 批次导入停止: ${identity.toLogString()} reason=${reason.take(160)}")
        coordinator.importTaskOrchestrator.onMr20BatchFailed(identity)
        // The snapshot is read after onMr20BatchFailed, so the noted selection reflects the task
        // after the failure.
        coordinator.importTaskRepository.snapshot()
            ?.task
            ?.let(coordinator::noteReimportSelection)
        coordinator.releaseMr20Foreground(identity)
        // Runs after the hold is released and, unlike onWifiRecoveryAbandoned, has no runCatching,
        // so an exception from it reaches the caller.
        BleDeviceManager.getInstance(coordinator.context).onControlChannelReleased()
    }

}
