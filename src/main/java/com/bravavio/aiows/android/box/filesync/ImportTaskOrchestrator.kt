/*
 * Keeps a stored import task in step with transport and sync events by turning each event into an
 * ImportTaskMutation applied through the repository. Most handlers rebuild the task identity from
 * a fresh snapshot and drop events whose attempt no longer matches, so a late callback cannot
 * rewrite a newer attempt. Entry points that are not suspend functions launch into the scope and
 * ignore the result; the suspend ones report whether the mutation was Applied. Resuming goes
 * through reconcile: admission checks, a move into RECONCILING, then an evidence judgement from
 * EvidenceSource under a mutex and a timeout. The last step applies either BeginAttempt or a phase
 * transition. A shared generation counter decides which reconcile, timer or stop request still
 * owns that work.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 导入任务 owner 的协调层。
 *
 * 起批、释放未起传的批次、逐文件状态写入都经由 [repository];
 * 非 suspend 的入口在 [scope] 内 launch 执行。
 */
@Suppress("TooManyFunctions")
class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
    private val clock: () -> Long = System::currentTimeMillis,
    /** reconcile 会话证据等待超时(毫秒)。默认 15 秒。 */
    private val reconcileTimeoutMs: Long = 15_000L
) {
    /**
     * Evidence job of the most recent reconcile. armReconcileTimeout replaces it and cancels the
     * previous one, and cancelReconciliationWork cancels and joins it. It is a plain var, so
     * writes from different coroutines are not ordered by it.
     */
    private var reconcileEvidenceJob: Job? = null

    /** reconcile 等待超时计时器。 */
    private var reconcileTimeoutJob: Job? = null

    /**
     * Ownership token for the reconcile timeout. armReconcileTimeout, disarmReconcileTimeout and
     * cancelReconciliationWork each bump it. A timer or a finished reconcile acts only if the
     * value it captured is still current. For example, arm gives 5; a stop bumps it to 6, so the
     * timer that fires with 5 does nothing and the reconcile holding 5 returns NotStarted.
     */
    private val reconcileTimeoutGeneration = AtomicLong(0L)

    /**
     * Serializes judge runs across overlapping reconciles, so evidence collection and the file
     * outcome writes never interleave. cancelReconciliationWork also takes it with an empty block
     * to wait until the current holder has finished.
     */
    private val reconcileEvidenceMutex = Mutex()

    /**
     * Adapter for callers holding DeviceFile values: it maps each one through ImportTaskFile.from
     * and delegates unchanged to claimTaskFilesForStart.
     */
    suspend fun claimForStart(
        deviceType: DeviceType,
        deviceMac: String,
        files: List<DeviceFileSyncManager.DeviceFile>,
        origin: SyncStartOrigin,
        expectedEpoch: Long? = null,
        manualRequestId: String? = null
    ): ImportTaskOrchestratorRules.StartDecision = claimTaskFilesForStart(
        deviceType,
        deviceMac,
        files.map { ImportTaskFile.from(it) },
        origin,
        expectedEpoch,
        manualRequestId
    )

    /**
     * 向 [repository] 申请 owner 并按规则决定是否启动 transport;
     * 被拒时只记日志,决定原样返回。
     */
    suspend fun claimTaskFilesForStart(
        deviceType: DeviceType,
        deviceMac: String,
        taskFiles: List<ImportTaskFile>,
        origin: SyncStartOrigin,
        expectedEpoch: Long? = null,
        manualRequestId: String? = null
    ): ImportTaskOrchestratorRules.StartDecision {
        val rules = ImportTaskOrchestratorRules
        // The repository decides ownership, including the epoch and manual request checks.
        // decideStart only maps that claim to a StartDecision, and the caller must not start
        // transport unless it is not Abort.
        val claim = repository.claimOwner(deviceType, deviceMac, taskFiles, origin, expectedEpoch, manualRequestId)
        val decision = rules.decideStart(claim)
        if (decision is ImportTaskOrchestratorRules.StartDecision.Abort) {
            logSafe {
                Log.w(TAG, "起批被拒,不启动 transport: ${decision.reason}(可重试=${decision.recoverable})")
            }
        }
        return decision
    }

    /** 引擎未起传时释放 owner;返回是否释放成功。 */
    suspend fun releaseUnstartedBatch(identity: ImportTaskIdentity): Boolean {
        // The result is Applied only when the repository accepted the release. Any other result
        // leaves the owner in place and is reported as false, so the caller knows the batch is
        // still held.
        val result = repository.releaseOwner(identity, ImportTaskClearReason.TRANSPORT_NOT_STARTED)
        if (result !is ImportTaskApplyResult.Applied) {
            logSafe {
                Log.w(TAG, "引擎未起传但释放 owner 失败: $result, ${identity.toLogString()}")
            }
            return false
        }
        return true
    }

    /** 没有 owner 身份时不做任何记录。 */
    fun onFileImportStarted(deviceFile: DeviceFileSyncManager.DeviceFile, identity: ImportTaskIdentity?) {
        // Events without an owner identity are dropped before any coroutine is launched.
        val id = identity ?: return
        // Fire-and-forget: the mutation result is not observed, so a rejected IMPORTING mark is
        // silent here. Use onMr20FileImportStarted when the outcome matters.
        scope.launch {
            repository.apply(
                ImportTaskMutation.MarkFileImporting(id, fileKey(id.deviceMac, deviceFile), clock())
            )
        }
    }

    /** 返回标记是否已写入。 */
    suspend fun onMr20FileImportStarted(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean =
        repository.apply(
            ImportTaskMutation.MarkFileImporting(identity, file.key(identity.deviceMac), clock())
        ) is ImportTaskApplyResult.Applied

    /**
     * Launches persistFileImported and discards its Boolean result.
     */
    fun onFileImported(event: ImportedRecordingEvent) {
        scope.launch { persistFileImported(event) }
    }


    /**
     * 持久化已导入的录音：结束标记收尾的走 MR20 提交；否则先记录权威大小，再标记文件完成。
     * 返回最后一次变更是否已生效。
     */
    suspend fun persistFileImported(event: ImportedRecordingEvent): Boolean {
        val identity = event.identity
        val recording = event.recording
        // A device mismatch writes nothing and returns false. Unlike onMr20FileImportCommitted, it
        // does not log and returns no rejection detail.
        if (!event.hasMatchingDevice()) return false
        val acceptedLoss = recording.acceptedLoss
        // End marker completions carry an accepted loss, so they bypass the size check below and
        // go through a single CommitFileImport mutation.
        if (acceptedLoss != null && acceptedLoss.isEndMarkerCompletion) {
            return onMr20FileImportCommitted(event) is ImportTaskApplyResult.Applied
        }
        // A non-positive authoritative size returns false before any mutation, so the file stays
        // in whatever state it had.
        if (recording.authoritativeSizeBytes <= 0L) return false
        val fileKey = SyncedDeviceFileStore.buildKey(
            identity.deviceMac, recording.deviceDir, recording.sourceFileName,
        )
        val sizeResult = repository.apply(
            ImportTaskMutation.RecordAuthoritativeSize(identity, fileKey, recording.authoritativeSizeBytes, clock()),
        )
        // The size must be recorded first. If that write is refused, MarkFileDone is never
        // attempted, so a file is not marked done without a recorded size.
        if (sizeResult !is ImportTaskApplyResult.Applied) return false
        return repository.apply(
            ImportTaskMutation.MarkFileDone(identity, fileKey, recording.localPath, clock()),
        ) is ImportTaskApplyResult.Applied
    }

    /** 提交 MR20 文件导入；设备身份不匹配时拒绝。 */
    suspend fun onMr20FileImportCommitted(event: ImportedRecordingEvent): ImportTaskApplyResult {
        val identity = event.identity
        val recording = event.recording
        // Returns a Rejected value built locally with STALE_IDENTITY rather than calling the
        // repository, so callers handle both refusals the same way.
        if (!event.hasMatchingDevice()) {
            logSafe {
                Log.w("ImportTaskOrchestrator", "拒绝设备身份不匹配的 MR20 导入事件: " + identity.toLogString())
            }
            return ImportTaskApplyResult.Rejected(
                ImportTaskRejectReason.STALE_IDENTITY, "committed recording device mismatch",
            )
        }
        val fileKey = SyncedDeviceFileStore.buildKey(
            identity.deviceMac, recording.deviceDir, recording.sourceFileName,
        )
        return repository.apply(
            ImportTaskMutation.CommitFileImport(
                identity, fileKey, recording.authoritativeSizeBytes, recording.localPath, clock(),
                recording.acceptedLoss,
            ),
        )
    }

    /** 标记单个文件的传输失败并推进到下一个文件。 */
    suspend fun onMr20FileOpenFailed(file: ImportTaskFile, identity: ImportTaskIdentity): ImportTaskApplyResult {
        // A single FailFileAndAdvance mutation, so marking the failure and moving on happen in one
        // repository apply.
        return repository.apply(
            ImportTaskMutation.FailFileAndAdvance(
                identity = identity,
                fileKey = file.key(identity.deviceMac),
                nowMs = clock(),
            ),
        )
    }

    /**
     * MR20 批次失败：仅处理当前 attempt 且处于 RUNNING 的任务。
     * 任务设备正在录音需等待时按录音抢占停止同步；没有 IMPORTING 文件时落 INTERRUPTED；
     * 否则按失败落地规则标记失败文件并转移阶段。
     */
    suspend fun onMr20BatchFailed(identity: ImportTaskIdentity) {
        // Both a missing snapshot and an empty task end the handler silently.
        val envelope = repository.snapshot() ?: return
        val task = envelope.task ?: return
        // The identity is rebuilt from the stored epoch and task and compared by attempt. A
        // failure reported for an earlier attempt changes nothing.
        if (!ImportTaskIdentity.of(envelope.accountEpoch, task).sameAttempt(identity)) return
        if (task.phase != ImportTaskPhase.RUNNING) return
        // Recording preemption needs the connected MAC to match the task device
        // case-insensitively. A null MAC counts as not connected to it.
        val connectedMac = evidence.connectedDeviceMac()
        if (BondImportRecordingPolicy.shouldWaitForRecording(
                task.deviceType,
                evidence.isDeviceRecording(),
                connectedMac != null && connectedMac.equals(task.deviceMac, ignoreCase = true),
            )
        ) {
            // applySyncStopped reads a fresh snapshot and repeats the attempt check before landing
            // the RECORDING_PREEMPT stop.
            applySyncStopped(SyncStopReason.RECORDING_PREEMPT, identity)
            return
        }
        // With no file in IMPORTING there is no in-flight file to fail, so the task goes straight
        // to INTERRUPTED. No interruption reason is passed on this path.
        if (task.phase == ImportTaskPhase.RUNNING && task.files.none { it.state == ImportFileState.IMPORTING }) {
            transition(identity, ImportTaskPhase.INTERRUPTED)
            return
        }
        // The rules pick the landing phase and, when a file was in flight, which file key to fail,
        // based on BLE connectivity and whether settings block.
        val landing = ImportTaskOrchestratorRules.landingAfterFailure(
            task, evidence.isBleConnected(), evidence.systemSettingsBlocked(),
        )
        // The file failure is written before the phase change, and its result is ignored, so the
        // transition runs even if marking the file failed.
        landing.failFileKey?.let { failFileKey ->
            repository.apply(ImportTaskMutation.MarkFileFailed(identity, failFileKey, clock()))
        }
        // The interruption reason is LINK_LOST only when the landing is INTERRUPTED, BLE is down
        // and settings do not block; see knownInterruption.
        transition(identity, landing.phase, knownInterruption(landing.phase))
    }

    /**
     * 同步批次完成：仅当前 attempt 的任务按批次完成规则转移到下一阶段；
     * 旧 attempt 的批次完成只记日志后忽略。
     */
    fun onSyncCompleted(identity: ImportTaskIdentity?) {
        // A null identity means no owned batch; nothing is launched.
        if (identity == null) return
        scope.launch {
            val snapshot = repository.snapshot() ?: return@launch
            val task = snapshot.task ?: return@launch
            // Unlike onSyncError, there is no RUNNING check here: landingAfterBatchFinish receives
            // the task in whatever phase it is in.
            if (!ImportTaskIdentity.of(snapshot.accountEpoch, task).sameAttempt(identity)) {
                logSafe {
                    Log.w("ImportTaskOrchestrator", "忽略旧 attempt 的批次完成: ${identity.toLogString()}")
                }
                return@launch
            }
            val next = ImportTaskOrchestratorRules.landingAfterBatchFinish(task)
            transition(identity, next)
        }
    }

    /** 同步层失败：记录在途失败文件，再落到失败后的相位。 */
    fun onSyncError(identity: ImportTaskIdentity?) {
        if (identity == null) return
        scope.launch {
            val envelope = repository.snapshot() ?: return@launch
            val task = envelope.task ?: return@launch
            // 过期 attempt 的失败不得中断当前批 — 同 onSyncStopped。
            if (!ImportTaskIdentity.of(envelope.accountEpoch, task).sameAttempt(identity)) {
                logSafe { Log.w(TAG, "忽略旧 attempt 的批次失败: ${identity.toLogString()}") }
                return@launch
            }
            // A failure in any phase other than RUNNING is ignored, so errors that arrive after a
            // pause or stop do not move the task.
            if (task.phase != ImportTaskPhase.RUNNING) return@launch
            val landing = ImportTaskOrchestratorRules.landingAfterFailure(
                task = task,
                bleConnected = evidence.isBleConnected(),
                systemBlocked = evidence.systemSettingsBlocked()
            )
            // 先记在途失败，再落新相位。
            landing.failFileKey?.let { key ->
                repository.apply(ImportTaskMutation.MarkFileFailed(identity, key, clock()))
            }
            transition(
                identity,
                landing.phase,
                knownInterruption(landing.phase)
            )
        }
    }

    /** 会话级终止事件。 */
    fun onSyncStopped(reason: SyncStopReason, identity: ImportTaskIdentity?) {
        if (identity == null) return
        scope.launch { applySyncStopped(reason, identity) }
    }

    /**
     * 停止落地的挂起入口——供必须等权威落地才能继续的调用方。
     * 与事件入口同一 [ImportTaskOrchestratorRules.landingAfterStop] 决策，但在调用方协程里 await。
     */
    suspend fun onSyncStoppedAndAwait(reason: SyncStopReason, identity: ImportTaskIdentity) =
        applySyncStopped(reason, identity)

    /**
     * Shared by onSyncStopped, onSyncStoppedAndAwait and onMr20BatchFailed, so all stop paths
     * apply the same attempt check and landing rules.
     */
    private suspend fun applySyncStopped(reason: SyncStopReason, identity: ImportTaskIdentity) {
        val envelope = repository.snapshot() ?: return
        val task = envelope.task ?: return
        // 过期 attempt 的停止不得改写活跃 attempt。
        if (!ImportTaskIdentity.of(envelope.accountEpoch, task).sameAttempt(identity)) {
            logSafe { Log.w(TAG, "忽略旧 attempt 的停止事件: ${identity.toLogString()}") }
            return
        }
        // 解绑时任务已中断：直接保持 INTERRUPTED，不走停止规则。
        if (reason == SyncStopReason.DEVICE_UNBIND && task.phase == ImportTaskPhase.INTERRUPTED) {
            transition(identity, ImportTaskPhase.INTERRUPTED)
            return
        }
        // Ignore leaves the task untouched. Transition moves it to the landing target. Clear
        // releases the owner with the landing's reason. The results of the transition and the
        // release are not checked.
        when (val landing = ImportTaskOrchestratorRules.landingAfterStop(reason, task.phase)) {
            ImportTaskOrchestratorRules.StopLanding.Ignore -> Unit
            is ImportTaskOrchestratorRules.StopLanding.Transition -> {
                val interruptionReason = if (reason == SyncStopReason.LINK_LOST) {
                    // 链路丢失：中断原因记为 LINK_LOST。
                    ImportTaskInterruptionReason.LINK_LOST
                } else {
                    null
                }
                transition(identity, landing.target, interruptionReason)
            }
            is ImportTaskOrchestratorRules.StopLanding.Clear ->
                repository.releaseOwner(identity, landing.reason)
        }
    }

    /** 删除边界阻断：转 INTERRUPTED。 */
    suspend fun onDeletionBoundaryBlocked(identity: ImportTaskIdentity): Boolean =
        transition(
            identity,
            ImportTaskPhase.INTERRUPTED
        )

    /**
     * Only intended to move from PAUSED_RECORDING: that phase is passed as the expected phase, so
     * a task that has left it does not count as Applied here.
     */
    suspend fun finishRecordingPause(identity: ImportTaskIdentity): Boolean {
        val result = repository.apply(
            ImportTaskMutation.Transition(
                identity = identity,
                target = ImportTaskPhase.PAUSED_AWAITING_USER,
                nowMs = clock(),
                expectedPhase = ImportTaskPhase.PAUSED_RECORDING
            )
        )
        return result is ImportTaskApplyResult.Applied
    }

    /**
     * Targets whatever task is stored now, with no attempt check against the caller; the overload
     * below takes an identity.
     */
    suspend fun markPausedByUser(): Boolean {
        return transitionCurrent(ImportTaskPhase.PAUSED_USER)
    }

    /**
     * Attempt-checked variant: the repository receives the caller's identity instead of one
     * rebuilt from the latest snapshot.
     */
    suspend fun markPausedByUser(identity: ImportTaskIdentity): Boolean {
        return transition(
            identity,
            ImportTaskPhase.PAUSED_USER
        )
    }

    /** Moves the given task into stop verification and cancels pending reconciliation work. */
    suspend fun markStopRequested(identity: ImportTaskIdentity): Boolean {
        // Reconciliation work is cancelled only when the move to STOP_RECONCILING was Applied. A
        // refused stop leaves any running reconcile and its timer alone.
        val transitioned = transition(identity, ImportTaskPhase.STOP_RECONCILING)
        if (transitioned) cancelReconciliationWork()
        return transitioned
    }

    /** Moves the current task into stop verification and cancels pending reconciliation work. */
    suspend fun markStopRequested(): Boolean {
        val transitioned = transitionCurrent(ImportTaskPhase.STOP_RECONCILING)
        if (transitioned) cancelReconciliationWork()
        return transitioned
    }

    /** Releases the current task as a confirmed user stop. */
    suspend fun confirmStopped(): Boolean =
        repository.releaseCurrentTask(ImportTaskClearReason.USER_STOP_CONFIRMED) is ImportTaskApplyResult.Applied

    /** Releases the current task as finished by the user. */
    suspend fun finishTask(): Boolean =
        repository.releaseCurrentTask(ImportTaskClearReason.USER_FINISHED) is ImportTaskApplyResult.Applied

    /**
     * Both of these act on the current stored task without an attempt check and report whether the
     * transition was Applied.
     */
    suspend fun markAwaitingUserAck(): Boolean = transitionCurrent(ImportTaskPhase.PAUSED_AWAITING_USER)
    suspend fun markSettingsRequired(): Boolean = transitionCurrent(ImportTaskPhase.SETTINGS_REQUIRED)

    /** Moves the given task to interrupted, with an optional interruption reason. */
    suspend fun markAttemptStartRejected(
        identity: ImportTaskIdentity,
        interruption: ImportTaskInterruptionReason? = null,
    ): Boolean = transition(identity, ImportTaskPhase.INTERRUPTED, interruption)

    /** Moves the given running task to interrupted with the Wi-Fi handoff reason. */
    suspend fun retainMr20WifiHandoff(identity: ImportTaskIdentity): Boolean =
        repository.apply(
            ImportTaskMutation.Transition(
                identity = identity,
                target = ImportTaskPhase.INTERRUPTED,
                nowMs = clock(),
                expectedPhase = ImportTaskPhase.RUNNING,
                interruptionReason = ImportTaskInterruptionReason.WIFI_HANDOFF_INTERRUPTED,
            ),
        ) is ImportTaskApplyResult.Applied

    /**
     * Moves the given task to interrupted and then releases the foreground for it.
     * Returns false, without releasing, when the transition is refused.
     */
    suspend fun markControlRecoveryRequired(
        identity: ImportTaskIdentity,
        releaseForeground: (ImportTaskIdentity) -> Unit,
    ): Boolean {
        // releaseForeground is invoked only after the transition succeeded, so the foreground is
        // never released for a task that did not reach INTERRUPTED.
        val transitioned = transition(identity, ImportTaskPhase.INTERRUPTED)
        if (!transitioned) return false
        releaseForeground(identity)
        return true
    }

    /**
     * Reads the stored import task, checks whether a resume may proceed, moves the task into
     * RECONCILING, runs the evidence judgement under a timeout, and applies the outcome as a
     * transition or a new attempt.
     */
    suspend fun reconcile(
        trigger: ImportTaskReconciler.Trigger,
        expectedIdentity: ImportTaskIdentity?,
        automaticResumeAdmission: () -> Boolean,
        cardExitAdmission: (() -> Boolean)?,
    ): ReconcileResult {
        // Each early return below happens before any phase change, except the SETTINGS_REQUIRED
        // transition.
        val envelope = repository.snapshot() ?: return ReconcileResult.NoTask
        val task = envelope.task ?: return ReconcileResult.NoTask
        val identity = ImportTaskIdentity.of(envelope.accountEpoch, task)
        // A caller that captured an identity before waiting is refused when a newer attempt has
        // replaced it; a null expectation skips this check.
        if (expectedIdentity != null && !identity.sameAttempt(expectedIdentity)) {
            return ReconcileResult.NotStarted("original resume intent was superseded")
        }
        val recordingResume = trigger == ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME
        // A recording resume needs all four: a HERA_CLIP task, the task still in
        // PAUSED_AWAITING_USER, an expected identity, and automatic admission granted at this
        // moment.
        if (recordingResume && (task.deviceType != DeviceType.HERA_CLIP ||
                task.phase != ImportTaskPhase.PAUSED_AWAITING_USER ||
                expectedIdentity == null ||
                !automaticResumeAdmission())
        ) {
            return ReconcileResult.NotStarted("recording pause no longer owns this Card session")
        }
        // Automatic resumes also need the task itself to report that it can recover on foreground.
        // Manual triggers skip both checks.
        if (trigger.automaticResume && (!automaticResumeAdmission() || !task.canRecoverOnForeground())) {
            return ReconcileResult.NotStarted("not a known recoverable interruption")
        }
        // Blocked settings take priority over all later checks. The method returns
        // Settled(SETTINGS_REQUIRED) whether or not that transition was Applied.
        if (evidence.systemSettingsBlocked()) {
            transition(identity, ImportTaskPhase.SETTINGS_REQUIRED)
            return ReconcileResult.Settled(ImportTaskPhase.SETTINGS_REQUIRED)
        }
        // This admission is used from here on: card exit admission when the caller supplied one,
        // otherwise automatic resume admission.
        val effectiveAdmission = cardExitAdmission ?: automaticResumeAdmission
        // A manual trigger on a task that needs Card Wi-Fi exit proof must have card exit
        // admission. Automatic triggers pass here and are checked again in judge.
        if (task.requiresCardWifiExitProof() &&
            !trigger.automaticResume &&
            (cardExitAdmission == null || !cardExitAdmission())
        ) {
            return ReconcileResult.Blocked("Waiting for verified Card transport recovery")
        }
        // Without a connected device no evidence can be gathered, so the phase stays as it was.
        if (evidence.connectedDeviceMac().isNullOrBlank()) {
            return ReconcileResult.NotStarted("BLE 未连接,核对不启动(phase 保持 ${task.phase})")
        }
        // A task already in RECONCILING, for example one left there by an earlier Blocked result,
        // is judged again without a new transition.
        if (task.phase != ImportTaskPhase.RECONCILING) {
            if (!ImportTaskPhaseGraph.allows(task.phase, ImportTaskPhase.RECONCILING)) {
                return ReconcileResult.NotStarted("phase=${task.phase} 不经核对(出口是重试或结束)")
            }
            if (!transition(identity, ImportTaskPhase.RECONCILING)) {
                return ReconcileResult.NotStarted("进入 RECONCILING 被拒,核对未启动")
            }
        }

        // A fresh read after the transition, so the judgement uses the stored RECONCILING task and
        // the identity derived from it.
        val reconcilingEnvelope = repository.snapshot() ?: return ReconcileResult.NoTask
        val reconcilingTask = reconcilingEnvelope.task ?: return ReconcileResult.NoTask
        if (reconcilingTask.phase != ImportTaskPhase.RECONCILING) {
            return ReconcileResult.NotStarted("phase=${reconcilingTask.phase},核对未启动")
        }
        val reconcileIdentity = ImportTaskIdentity.of(reconcilingEnvelope.accountEpoch, reconcilingTask)

        // Evidence judgements are serialized; the job is started only after the timeout is armed.
        val evidenceWork = scope.async(start = CoroutineStart.LAZY) {
            // Entering under the mutex queues this judgement behind any earlier one. ensureActive
            // then stops a job that was cancelled while it waited, before it touches evidence.
            reconcileEvidenceMutex.withLock {
                currentCoroutineContext().ensureActive()
                judge(reconcilingTask, trigger, reconcileIdentity, effectiveAdmission)
            }
        }
        // The job is lazy so that it is registered as reconcileEvidenceJob before it can run. The
        // timer and cancelReconciliationWork can therefore always reach it.
        val generation = armReconcileTimeout(reconcileIdentity, evidenceWork)
        // await throws CancellationException when the timer, a stop or a newer reconcile cancelled
        // the evidence job.
        val outcome = try {
            evidenceWork.start()
            evidenceWork.await()
        } catch (e: CancellationException) {
            // Rethrows if the caller's own coroutine was cancelled. Otherwise only the evidence
            // job was cancelled, and the round ends as Blocked.
            currentCoroutineContext().ensureActive()
            return ReconcileResult.Blocked("本轮核对已结束，请检查设备状态后再继续")
        } finally {
            // The job runs in scope, not as a child of the caller, so it is cancelled here
            // whatever the exit path. Otherwise it could outlive a cancelled caller.
            evidenceWork.cancel()
        }

        // A newer reconcile (or the timeout) has taken over this generation.
        if (reconcileTimeoutGeneration.get() != generation) {
            // The timeout is not disarmed here, because the current generation belongs to whoever
            // bumped it.
            return ReconcileResult.NotStarted("旧核对已退休，忽略迟到结果")
        }
        // The task can change while evidence is gathered, so it is read again before anything is
        // applied.
        val latestTask = repository.snapshot()?.task
        if (latestTask == null) {
            disarmReconcileTimeout(generation)
            return ReconcileResult.NoTask
        }
        // If the attempt changed or the task left RECONCILING, for example through the timeout
        // fallback or a stop, the judged outcome is discarded.
        val latestIdentity = ImportTaskIdentity.of(reconcilingEnvelope.accountEpoch, latestTask)
        if (!latestIdentity.sameAttempt(reconcileIdentity) || latestTask.phase != ImportTaskPhase.RECONCILING) {
            disarmReconcileTimeout(generation)
            return ReconcileResult.NotStarted("核对任务或状态已改变，忽略旧结果")
        }

        // actionFor maps the judged outcome to one of three actions: start a new attempt, move to
        // a phase, or stay in RECONCILING.
        val result = when (val action = ImportTaskOrchestratorRules.actionFor(outcome)) {
            ImportTaskOrchestratorRules.ReconcileAction.BeginAttempt -> {
                // Admission is checked again after judging, because it can lapse while evidence is
                // gathered. Manual resumes without Card Wi-Fi exit proof skip this check.
                if ((recordingResume || trigger.automaticResume || task.requiresCardWifiExitProof()) &&
                    !effectiveAdmission()
                ) {
                    // A lapsed recording resume returns to PAUSED_AWAITING_USER and any other case
                    // to INTERRUPTED. Both keep the task's original interruption reason.
                    val phase = if (recordingResume) {
                        ImportTaskPhase.PAUSED_AWAITING_USER
                    } else {
                        ImportTaskPhase.INTERRUPTED
                    }
                    transition(latestIdentity, phase, task.interruptionReason)
                    disarmReconcileTimeout(generation)
                    return ReconcileResult.Settled(phase)
                }
                // cardWifiExitVerified is set whenever the task needs the proof, because judge
                // only reaches a BeginAttempt outcome after persisting ConfirmCardWifiExit.
                val applyResult = repository.apply(
                    ImportTaskMutation.BeginAttempt(
                        latestIdentity,
                        clock(),
                        automaticRecovery = trigger.automaticResume,
                        cardWifiExitVerified = task.requiresCardWifiExitProof(),
                    ),
                )
                // The identity is rebuilt from the task returned by BeginAttempt, since the new
                // attempt no longer matches the identity that was judged.
                val appliedTask = (applyResult as? ImportTaskApplyResult.Applied)?.task
                if (appliedTask == null) {
                    ReconcileResult.Blocked("BeginAttempt 被拒: $applyResult")
                } else {
                    ReconcileResult.Resume(
                        ImportTaskIdentity.of(reconcilingEnvelope.accountEpoch, appliedTask),
                        appliedTask.resumableFiles,
                    )
                }
            }
            is ImportTaskOrchestratorRules.ReconcileAction.Transition -> {
                transition(latestIdentity, action.target)
                ReconcileResult.Settled(action.target)
            }
            is ImportTaskOrchestratorRules.ReconcileAction.Stay -> {
                logSafe {
                    Log.w("ImportTaskOrchestrator", "核对不可判,保持 RECONCILING 等超时回落: ${action.reason}")
                }
                ReconcileResult.Blocked(action.reason)
            }
        }
        // A blocked result keeps the timeout armed so it can still fall back.
        if (result !is ReconcileResult.Blocked) {
            // Resume, Settled and NotStarted results end this round's timer. Blocked results leave
            // it running, so the timeout fallback can still move the task out of RECONCILING.
            disarmReconcileTimeout(generation)
        }
        return result
    }

    /**
     * 自动重试未完成的任务。
     *
     * [expectedIdentity] 为原恢复意图的身份：当前任务已属另一个 attempt 时返回 `NotStarted`，
     * 不在新 attempt 上发起传输。传 `null` 时不做此校验。
     */
    suspend fun retryUnfinished(
        expectedIdentity: ImportTaskIdentity? = null,
    ): ReconcileResult {
        // Unlike reconcile, this path takes no evidence, makes no move into RECONCILING and arms
        // no timeout: it applies BeginAttempt directly.
        val snap = repository.snapshot() ?: return ReconcileResult.NoTask
        val task = snap.task ?: return ReconcileResult.NoTask
        val currentIdentity = ImportTaskIdentity.of(snap.accountEpoch, task)
        // Same superseded-intent rule as reconcile: a null expectation skips the comparison.
        if (expectedIdentity != null && !currentIdentity.sameAttempt(expectedIdentity)) {
            return ReconcileResult.NotStarted("original resume intent was superseded")
        }
        if (!evidence.systemSettingsBlocked()) {
            // 开始新 attempt；成功后按新身份续传剩余文件。
            val appliedOrNull = repository.apply(
                ImportTaskMutation.BeginAttempt(
                    identity = currentIdentity,
                    nowMs = clock(),
                )
            )
            // Any result other than Applied, including a persistence failure, ends as Blocked
            // carrying the raw result text.
            val applied = appliedOrNull as? ImportTaskApplyResult.Applied
            val resumedTask = applied?.task
                ?: return ReconcileResult.Blocked("BeginAttempt 被拒: $appliedOrNull")
            // 新 attempt → 重算身份。
            return ReconcileResult.Resume(
                identity = ImportTaskIdentity.of(snap.accountEpoch, resumedTask),
                files = resumedTask.resumableFiles,
            )
        }
        // 系统设置受阻 → SETTINGS_REQUIRED。
        transition(currentIdentity, ImportTaskPhase.SETTINGS_REQUIRED)
        // Returned even when the transition was refused, because the transition result is not
        // checked.
        return ReconcileResult.Settled(ImportTaskPhase.SETTINGS_REQUIRED)
    }

    /**
     * Decides how an interrupted import task continues: checks the connected device and old transport,
     * confirms the card Wi-Fi exit where required, judges each file and persists the file outcomes.
     */
    private suspend fun judge(
        task: ImportTask,
        trigger: ImportTaskReconciler.Trigger,
        identity: ImportTaskIdentity,
        automaticResumeAdmission: () -> Boolean,
    ): ImportTaskReconciler.Outcome {
        // The judgement is rejected unless the device on the link is the task's own device,
        // compared case-insensitively.
        val connected = evidence.connectedDeviceMac()
        if (connected.isNullOrBlank() || !connected.equals(task.deviceMac, ignoreCase = true)) {
            return ImportTaskReconciler.Outcome.KeepInterrupted
        }
        // The old transport must be proven gone before local files are judged, so files still
        // being written are not judged.
        if (!evidence.oldTransportExited()) return ImportTaskReconciler.Outcome.Blocked("old transport not proven exited")
        // Recording resumes check admission again at the start of judging, because the mutex wait
        // may have taken a while.
        if (trigger == ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME && !automaticResumeAdmission()) {
            return ImportTaskReconciler.Outcome.KeepInterrupted
        }

        // True while this resume attempt is still admitted and the task is still reconciling.
        fun resumeEvidenceCurrent(): Boolean =
            automaticResumeAdmission() &&
                repository.activeIdentity.value?.sameAttempt(identity) == true &&
                repository.task.value?.phase == ImportTaskPhase.RECONCILING

        // A plain catalog read over the distinct file directories is used for manual triggers, and
        // for automatic ones after LINK_LOST, when no Card exit proof is needed. Every other case
        // asks the recovery source. With the interface default that source returns null and ends
        // as Blocked.
        val deviceKeys = if (
            trigger != ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME &&
            (!trigger.automaticResume ||
                task.interruptionReason == ImportTaskInterruptionReason.LINK_LOST) &&
            !task.requiresCardWifiExitProof()
        ) {
            task.files.map { it.dir }.distinct().let { evidence.deviceFileKeys(task.deviceType, it) }
        } else {
            // The callback lets the evidence source abandon work once the admission, the active
            // attempt or the RECONCILING phase no longer hold.
            evidence.recoveryDeviceFileKeys(task, trigger, ::resumeEvidenceCurrent)
        } ?: return ImportTaskReconciler.Outcome.Blocked("device catalog or transport exit unverified")

        // Confirming the Card Wi-Fi exit is persisted before any file is judged. If it cannot be
        // written, the whole judgement is Blocked.
        if (task.requiresCardWifiExitProof()) {
            if (!automaticResumeAdmission()) {
                return ImportTaskReconciler.Outcome.Blocked(
                    "Card exit confirmation could not be persisted"
                )
            }
            val confirmed = repository.apply(
                ImportTaskMutation.ConfirmCardWifiExit(
                    identity = identity,
                    expectedPhase = ImportTaskPhase.RECONCILING,
                    nowMs = clock(),
                )
            )
            if (confirmed !is ImportTaskApplyResult.Applied) {
                return ImportTaskReconciler.Outcome.Blocked(
                    "Card exit confirmation could not be persisted"
                )
            }
        }

        // One ImportFileState per task file, in task.files order. persistFileOutcomes relies on
        // this index alignment.
        val evidenceById = task.files.map { file ->
            val ledgerKey = file.key(task.deviceMac)
            val ledgerPath = evidence.ledgerAudioPath(ledgerKey)
            // The task's own local path wins; the path recorded for the file key is the fallback,
            // and the ledger row still counts as present either way.
            val localPath = file.localAudioPath ?: ledgerPath
            val localFile = localPath?.let { File(it) }
            val exists = localFile?.exists() == true
            // A missing file reads as 0 bytes, so a file whose ledger row exists but whose audio
            // is gone is judged on size 0.
            val localBytes = localFile?.takeIf(File::exists)?.length() ?: 0L
            // Playable-loss evidence is requested only when some local path exists.
            val acceptedLoss = localPath?.let { path ->
                evidence.verifiedPlayableLoss(task, file, path)
            }
            // presentOnDevice compares the file key with the catalog keys, so both must be built
            // the same way from MAC, directory and file name.
            ImportTaskReconciler.judgeFile(
                ImportTaskReconciler.FileEvidence(
                    fileKey = ledgerKey,
                    ledgerRowPresent = ledgerPath != null,
                    localAudioPath = localPath,
                    localFileExists = exists,
                    localFileLengthBytes = localBytes,
                    authoritativeSizeBytes = file.authoritativeSizeBytes,
                    durationEstimateBytes = durationEstimateBytes(file.durationSec),
                    presentOnDevice = deviceKeys.contains(ledgerKey),
                    verifiedPlayableLoss = acceptedLoss,
                )
            )
        }
        // A timeout or stop during evidence gathering cancels the job here, before any file
        // outcome is written.
        currentCoroutineContext().ensureActive()
        // Admission is checked again just before writing, so a Card session change during exit
        // verification writes no file outcomes.
        if (task.requiresCardWifiExitProof() && !automaticResumeAdmission()) {
            return ImportTaskReconciler.Outcome.Blocked(
                "Card control session changed during exit verification"
            )
        }
        // File states are written before the task outcome is computed, so a later BeginAttempt
        // starts from the updated file states.
        persistFileOutcomes(task, evidenceById, identity)
        // oldTransportExited is passed as true because any other case already returned Blocked at
        // the check near the start of judge.
        return ImportTaskReconciler.judgeTask(
            ImportTaskReconciler.TaskInput(
                trigger = trigger,
                taskDeviceMac = task.deviceMac,
                connectedDeviceMac = connected,
                oldTransportExited = true,
                fileOutcomes = evidenceById,
            )
        )
    }

    private suspend fun persistFileOutcomes(
        task: ImportTask,
        outcomes: List<ImportFileState>,
        identity: ImportTaskIdentity,
    ) {
        val envelope = repository.snapshot() ?: return
        val currentTask = envelope.task ?: return
        val currentIdentity = ImportTaskIdentity.of(envelope.accountEpoch, currentTask)
        // Outcomes are written only while the same attempt is still RECONCILING. A timeout
        // fallback that has already run prevents stale writes.
        if (!currentIdentity.sameAttempt(identity) || currentTask.phase != ImportTaskPhase.RECONCILING) return

        // Files are matched to outcomes by index; a missing outcome or one equal to the current
        // state produces no mutation.
        task.files.forEachIndexed { index, file ->
            val outcome = outcomes.getOrNull(index)
            if (outcome == null || outcome == file.state) return@forEachIndexed
            val key = file.key(task.deviceMac)
            val mutation =
                when (outcome) {
                    // The stored path falls back to the ledger path and then to an empty string
                    // when neither is known.
                    ImportFileState.DONE -> ImportTaskMutation.MarkFileDone(
                        identity, key, (file.localAudioPath ?: evidence.ledgerAudioPath(key)).orEmpty(), clock()
                    )
                    ImportFileState.OUTCOME_UNKNOWN -> ImportTaskMutation.MarkFileOutcomeUnknown(identity, key, clock())
                    // These outcomes are not written here, so the file keeps its current state.
                    ImportFileState.WAITING, ImportFileState.IMPORTING, ImportFileState.FAILED -> null
                }
            // Checked before each write, so cancellation can stop partway through the list. The
            // earlier writes stay applied and each apply result is ignored.
            coroutineContext.ensureActive()
            if (mutation != null) repository.apply(mutation)
        }
    }

    /**
     * Example: target INTERRUPTED, BLE disconnected and settings not blocked gives LINK_LOST. BLE
     * connected, settings blocked, or any other target gives null.
     */
    private fun knownInterruption(target: ImportTaskPhase): ImportTaskInterruptionReason? {
        return when {
            target != ImportTaskPhase.INTERRUPTED -> null
            evidence.isBleConnected() -> null
            evidence.systemSettingsBlocked() -> null
            else -> ImportTaskInterruptionReason.LINK_LOST
        }
    }

    /**
     * The identity comes from the stored task itself, so this always targets the latest attempt
     * instead of a caller's.
     */
    private suspend fun transitionCurrent(target: ImportTaskPhase): Boolean {
        val envelope = repository.snapshot() ?: return false
        val task = envelope.task ?: return false
        return transition(ImportTaskIdentity.of(envelope.accountEpoch, task), target)
    }

    /**
     * Every phase change in this class funnels through this method or builds its own Transition
     * mutation. Only Applied counts as success.
     */
    private suspend fun transition(
        identity: ImportTaskIdentity,
        target: ImportTaskPhase,
        interruptionReason: ImportTaskInterruptionReason? = null,
    ): Boolean =
        repository
            .apply(
                ImportTaskMutation.Transition(
                    identity = identity,
                    target = target,
                    nowMs = clock(),
                    interruptionReason = interruptionReason,
                ),
            )
            .let { it is ImportTaskApplyResult.Applied }

    /**
     * 武装本次进入的核对硬超时：超时到且仍是同一代时取消仍在进行的证据采集，
     * 并回落到进入核对前的状态。返回本次的代号。
     */
    private fun armReconcileTimeout(enteredIdentity: ImportTaskIdentity, localEvidence: Job): Long {
        // Taking a new generation invalidates any timer armed earlier, and the earlier timer is
        // also cancelled outright below.
        val generation = reconcileTimeoutGeneration.incrementAndGet()
        // The previous timer and evidence job are cancelled before the new ones are stored, so at
        // most one pair is registered at a time.
        reconcileTimeoutJob?.cancel()
        reconcileEvidenceJob?.cancel()
        reconcileEvidenceJob = localEvidence
        // The timer runs in scope, not in the caller, so it still fires after reconcile has
        // returned a Blocked result.
        reconcileTimeoutJob = scope.launch {
            delay(reconcileTimeoutMs)
            // A disarm, a stop or a newer reconcile has taken the generation, so this timer does
            // nothing.
            if (reconcileTimeoutGeneration.get() != generation) return@launch
            // The evidence job is cancelled before the fallback is written, so a late judgement
            // cannot write file outcomes after the task has left RECONCILING.
            localEvidence.cancel()
            // The fallback carries the identity that entered RECONCILING, and the outcome is only
            // logged.
            when (val applied = repository.apply(ImportTaskMutation.ReconcileTimedOut(enteredIdentity, clock()))) {
                is ImportTaskApplyResult.Applied -> logSafe {
                    Log.w(TAG, "核对超过 ${reconcileTimeoutMs}ms,已回到进入核对前的状态")
                }
                is ImportTaskApplyResult.Rejected -> logSafe {
                    Log.w(TAG, "核对超时回落被拒: ${applied.reason}(${applied.detail})")
                }
                is ImportTaskApplyResult.PersistFailed -> logSafe {
                    Log.w(TAG, "核对超时回落落盘失败: ${applied.detail}")
                }
            }
        }
        return generation
    }

    /**
     * Bumping the generation first makes any timer that is about to fire, and any reconcile
     * awaiting its result, treat its work as retired.
     */
    private suspend fun cancelReconciliationWork() {
        reconcileTimeoutGeneration.incrementAndGet()
        reconcileTimeoutJob?.cancel()
        reconcileTimeoutJob = null
        val job = reconcileEvidenceJob
        // Join waits for the evidence job to finish unwinding after the cancel.
        job?.cancelAndJoin()
        // 等待持有证据锁的工作结束
        reconcileEvidenceMutex.withLock { }
        // The reference is cleared only if no newer reconcile registered its own job while this
        // method was waiting.
        if (reconcileEvidenceJob === job) reconcileEvidenceJob = null
    }

    /**
     * Ends a timer only if the caller still holds the current generation.
     */
    private fun disarmReconcileTimeout(generation: Long) {
        // The compare-and-set fails once anyone else has bumped the counter, so a retired
        // reconcile cannot cancel a newer reconcile's timer.
        if (!reconcileTimeoutGeneration.compareAndSet(generation, generation + 1)) return
        reconcileTimeoutJob?.cancel()
        reconcileTimeoutJob = null
    }

    /**
     * Builds the same key shape as the direct SyncedDeviceFileStore.buildKey calls in this class:
     * MAC, directory, then file name.
     */
    private fun fileKey(deviceMac: String, file: DeviceFileSyncManager.DeviceFile): String =
        SyncedDeviceFileStore.buildKey(deviceMac, file.dir, file.fileName)

    /** 外部证据源端口：BLE、离线库与系统设置判定走这里。 */
    interface EvidenceSource {
        // With this default the recording wait in onMr20BatchFailed never applies unless an
        // implementation overrides it.
        fun isDeviceRecording(): Boolean = false

        suspend fun recoveryDeviceFileKeys(
            task: ImportTask,
            trigger: ImportTaskReconciler.Trigger,
            stillAdmitted: () -> Boolean,
        ): Set<String>? = null

        /** 当前连上的设备 MAC；无连接时为 null。 */
        fun connectedDeviceMac(): String?

        /** BLE 是否已连接。 */
        fun isBleConnected(): Boolean

        /** 设备上指定目录中的文件 key。 */
        suspend fun deviceFileKeys(deviceType: DeviceType, dirs: List<String>): Set<String>?

        /** 某文件 key 在本机的音频路径；无记录时返回 null。 */
        suspend fun ledgerAudioPath(deviceFileKey: String): String?

        /** 旧传输是否已退出。 */
        fun oldTransportExited(): Boolean

        /** 系统导入设置是否阻断。 */
        fun systemSettingsBlocked(): Boolean

        /** 设备侧不可恢复丢失的已核实证据；默认无证据。 */
        suspend fun verifiedPlayableLoss(
            task: ImportTask,
            file: ImportTaskFile,
            path: String,
        ): Mr20PlayableLossAcceptance? = null
    }

    /** 进入核对的结果。 */
    sealed interface ReconcileResult {
        /** 放行：调用方启动或续做导出。 */
        data class Resume(
            val identity: ImportTaskIdentity,
            val files: List<ImportTaskFile>,
        ) : ReconcileResult

        /** 被前提或 gate 拒绝。 */
        data class Blocked(
            val reason: String,
            val startFailure: AutomaticImportStartFailure? = null,
        ) : ReconcileResult

        /** 无可进入的活动任务。 */
        data object NoTask : ReconcileResult

        /**
         * Returned when a resume intent was superseded, a precondition failed or a late judgement
         * was discarded. In the late-judgement cases the task may already be in RECONCILING.
         */
        data class NotStarted(val reason: String) : ReconcileResult

        /** 任务已落定到某阶段，无需续做。 */
        data class Settled(val phase: ImportTaskPhase) : ReconcileResult

        data object AlreadyRunning : ReconcileResult
        data object NotRequired : ReconcileResult
        data object PausedForConfirmation : ReconcileResult
        data object ResumedDegraded : ReconcileResult
        data object ResumedReconciled : ReconcileResult
    }

    companion object {
        private const val TAG = "ImportTaskOrchestrator"

        /**
         * Long arithmetic avoids Int overflow; for example 60 seconds gives 60 * 32000 / 8 =
         * 240000 bytes. A negative duration yields a negative estimate.
         */
        internal fun durationEstimateBytes(durationSec: Int): Long {
            return durationSec * 32000L / 8L
        }

        /**
         * 吞掉日志调用抛出的任何异常,日志失败不影响流程。
         */
        private inline fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (_: Throwable) {
            }
        }
    }
}
