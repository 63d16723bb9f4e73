/*
 * Holds the current account's single import task, its pending manual admissions, connection
 * choices, file recoveries, review list and last deferred batch, and exposes each of them as a
 * StateFlow. Every write runs on one serial dispatcher in a fixed order: the envelope is loaded
 * for the current epoch (reloaded when the epoch changes), earlier unsaved state is flushed,
 * ImportTaskReducer judges the mutation, the result is saved through the store, and the flows are
 * published. The read-only checks (canPrepareFile, canSendFile and similar) work from the last
 * published flow values on the caller's thread and do not use the dispatcher. claimOwner and
 * manual Prepare admissions take ownershipMutex before switching to the dispatcher, so the
 * deletion check and the write share one critical section. A separate quarantine slot in the store
 * holds untrusted payloads; recoverFromQuarantine and abandonQuarantine are the explicit ways out
 * of it.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.log.DeviceTransferDiagnosticLog
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferDiagnostics
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.bravavio.aiows.android.common.telemetry.RecordingPipelineTelemetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/**
 * 单设备单任务的导入任务仓库。
 *
 * 任务状态只经 [apply] 及其封装方法修改:在串行 dispatcher 上用 [ImportTaskReducer] 归约
 * [ImportTaskMutation],落盘后发布 StateFlow。
 * - claimOwner / 手动准入先在 [ownershipMutex] 内确认删除流程未占用所选文件;
 * - 归属类 mutation 落盘失败 = 回滚内存、返回 PersistFailed,调用方不得认定 owner 已交接;
 *   非归属类落盘失败保留内存状态,待下次成功写盘补齐;
 * - 载荷不可信时进入 quarantine,直到显式恢复或放弃。
 */
class ImportTaskRepository(
    private val store: ImportTaskStore,
    /**
     * 账号级 epoch 来源。生产注入 [com.bravavio.aiows.android.auth.AccountEpochGate] 的开闸
     * generation,未开闸返回 null。
     */
    internal val epochProvider: () -> Long?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val dispatcher: CoroutineDispatcher = newSerialDispatcher(),
    /** 申领 owner 与手动准入共用的互斥锁。 */
    val ownershipMutex: Mutex = Mutex(),
    private val deletionAllowsClaim: suspend (DeviceType, String, List<String>) -> Boolean = { _, _, _ -> true },
    private val onPersistedTask: (ImportTaskEnvelope) -> Unit = {},
    private val localOnlyForNewTask: (DeviceRef, Long) -> Boolean = { _, _ -> false },
    private val deletionConfirmationForNewTask: (DeviceRef, Long) -> String? = { _, _ -> null },
    private val defersAutomaticForManualTask: (DeviceRef, Long) -> Boolean = { _, _ -> true },
    private val beforeCompletedTaskClear: suspend (ImportTask) -> Boolean = { true },
    private val previousProcessExit: (ImportTask) -> ImportProcessExit = { ImportProcessExit.SYSTEM },
) {

    /** dispatcher 线程上的 envelope 内存缓存;null = 未加载。 */
    private var cached: ImportTaskEnvelope? = null
    /** 缓存对应的 epoch;不一致触发重载。 */
    private var cachedEpoch: Long? = null
    /** 上次落盘失败后内存状态尚未写盘,待下次成功写盘补齐。 */
    private var pendingPersist: Boolean = false
    /** 载荷不可信(损坏/不支持的版本/quarantine 残留)时为 true,交由 reducer 判定 mutation。 */
    private var quarantined: Boolean = false
    /** 进程内首次加载时的归一化是否已执行。 */
    private var relaunchNormalized: Boolean = false
    /** 当前任务快照,由 [publish] 更新。 */
    private val _task = MutableStateFlow<ImportTask?>(null)
    /** 当前任务的 identity。 */
    private val _activeIdentity = MutableStateFlow<ImportTaskIdentity?>(null)
    /** 同一账号的持久待复核视图。 */
    private val _pendingReview = MutableStateFlow<List<ImportTaskPendingReview>>(emptyList())
    /** 同一账号持久保存的最后一个 Deferred 批次。 */
    private val _lastDeferredBatch = MutableStateFlow<ImportTask?>(null)
    // Pending manual admission journals of the loaded envelope, copied in by publish and exposed
    // as manualAdmissions.
    private val _manualAdmissions = MutableStateFlow<List<DeviceManualImportJournal>>(emptyList())
    /** 当前账号的连接方式选择。 */
    private val _connectionChoices = MutableStateFlow<List<DeviceImportConnectionChoice>>(emptyList())
    // Pending file recoveries of the loaded envelope, copied in by publish;
    // automaticFileChoiceAllows and the read-only permission checks also read them.
    private val _pendingFileRecoveries = MutableStateFlow<List<ImportFileRecovery>>(emptyList())

    /** 当前账号待恢复文件。 */
    val pendingFileRecoveries: StateFlow<List<ImportFileRecovery>> = _pendingFileRecoveries.asStateFlow()

    /** 当前账号待处理的手动导入准入 journal。 */
    val manualAdmissions: StateFlow<List<DeviceManualImportJournal>> = _manualAdmissions.asStateFlow()

    /** 当前账号持久保存的连接方式选择。 */
    val connectionChoices: StateFlow<List<DeviceImportConnectionChoice>> = _connectionChoices.asStateFlow()

    /** 当前账号的当前任务。 */
    val task: StateFlow<ImportTask?> = _task.asStateFlow()

    /** 当前任务的 identity。 */
    val activeIdentity: StateFlow<ImportTaskIdentity?> = _activeIdentity.asStateFlow()

    /** 当前账号全部导入设备的持久待复核列表。 */
    val pendingReview: StateFlow<List<ImportTaskPendingReview>> = _pendingReview.asStateFlow()

    /** 当前账号最后一个 Deferred 批次。 */
    val lastDeferredBatch: StateFlow<ImportTask?> = _lastDeferredBatch.asStateFlow()

    /**
     * 在账号 gate 开闸时读取同一账号的待恢复文件。gate 未开或处于 quarantine 时返回 null(未知),
     * 而不是空列表。
     */
    suspend fun checkedFileRecoveries(): List<ImportFileRecovery>? = withContext(dispatcher) {
        val epoch = epochProvider() ?: return@withContext null
        val state = ensureLoaded(epoch)
        // ensureLoaded runs first because it is what sets quarantined from the store for this
        // epoch; reading the flag before loading could return a value left over from another
        // epoch.
        if (quarantined) return@withContext null
        state.pendingFileRecoveries
    }

    /** 当前账号已加载的任务 envelope;gate 未开返回 null。 */
    suspend fun snapshot(): ImportTaskEnvelope? = withContext(dispatcher) {
        // Even this read can write: a reload may run relaunch normalization once per instance, and
        // that saves to the store.
        ensureLoaded(epochProvider() ?: return@withContext null)
    }

    /** gate 开闸时返回当前账号是否处于 quarantine;未开闸返回 false。 */
    suspend fun quarantineActive(): Boolean = withContext(dispatcher) {
        val epoch = epochProvider() ?: return@withContext false
        // The quarantine flag is only meaningful after ensureLoaded has refreshed it for this
        // epoch.
        ensureLoaded(epoch)
        quarantined
    }

    /**
     * 领任务 = 原子占位:
     * 1. 在 [ownershipMutex] 内先确认删除流程未占用所选文件,再在 dispatcher 内归约;
     * 2. epoch 边界:gate 未开或与 [expectedEpoch] 不一致 → 不领任务;
     * 3. 落盘成功才 Granted;落盘失败 → [ClaimResult.PersistFailed] 且不得认定 owner 已交接。
     */
    suspend fun claimOwner(
        deviceType: DeviceType,
        deviceMac: String,
        files: List<ImportTaskFile>,
        origin: SyncStartOrigin,
        expectedEpoch: Long? = null,
        manualRequestId: String? = null,
    ): ClaimResult {
        // Lock order is ownershipMutex first, then the dispatcher, the same order
        // applyManualAdmission uses. Holding the mutex across the dispatcher hop keeps the
        // deletion check and the claim together.
        ownershipMutex.withLock {
            return withContext(dispatcher) {
                // The deletion check receives the per-device keys of the chosen files. It runs
                // before the epoch check, so a deletion conflict is reported as OWNER_CONFLICT
                // even when the gate is closed.
                if (!deletionAllowsClaim(
                        deviceType,
                        deviceMac,
                        files.map { it.key(deviceMac) },
                    )
                ) {
                    return@withContext ClaimResult.Rejected(
                        ImportTaskRejectReason.OWNER_CONFLICT,
                        "device deletion owns selected files or channel",
                    )
                }
                val epoch = epochProvider()
                    ?: return@withContext ClaimResult.Rejected(
                        ImportTaskRejectReason.EPOCH_MISMATCH,
                        "account epoch gate not open",
                    )
                // expectedEpoch binds the claim to the account that started the import. When it is
                // null this check is skipped and whatever epoch is open is used.
                if (expectedEpoch != null && epoch != expectedEpoch) {
                    return@withContext ClaimResult.Rejected(
                        ImportTaskRejectReason.EPOCH_MISMATCH,
                        "original import account changed",
                    )
                }
                // One clock reading feeds both the new task id and the StartBatch time, so the two
                // agree.
                val nowMs = clock()
                // A freshly claimed task always starts at attemptId 1.
                val identity = ImportTaskIdentity(
                    accountEpoch = epoch,
                    deviceType = deviceType,
                    deviceMac = deviceMac,
                    taskId = ImportTask.newTaskId(nowMs, deviceMac),
                    attemptId = 1,
                )
                val applied = applyOnDispatcher(
                    ImportTaskMutation.StartBatch(
                        identity = identity,
                        files = files,
                        origin = origin,
                        nowMs = nowMs,
                        localOnly = localOnlyForNewTask(DeviceRef(deviceMac, deviceType), epoch),
                        localDeletionConfirmation = deletionConfirmationForNewTask(
                            DeviceRef(deviceMac, deviceType),
                            epoch,
                        ),
                        manualRequestId = when {
                            // Example: a non-manual origin gives null; MANUAL with request id r
                            // gives r; MANUAL without an id gives the new taskId. As a result,
                            // every manual task carries some request id.
                            origin != SyncStartOrigin.MANUAL -> null
                            manualRequestId != null -> manualRequestId
                            else -> identity.taskId
                        },
                        requiresPreparedSelection = origin == SyncStartOrigin.MANUAL &&
                            manualRequestId != null,
                        deferAutomaticRemainder = origin == SyncStartOrigin.MANUAL &&
                            defersAutomaticForManualTask(DeviceRef(deviceMac, deviceType), epoch),
                        mr20WifiRecoveryPolicyVersion = if (deviceType == DeviceType.MR20) 4 else null,
                    ),
                    epoch,
                )
                // Only an Applied result, meaning the claim was saved, grants ownership. A reducer
                // rejection and a failed save are passed through with their reason or detail.
                when (applied) {
                    is ImportTaskApplyResult.Applied -> {
                        // An Applied result with no task leaves nothing to own, so it is reported
                        // as NO_ACTIVE_TASK instead of a grant.
                        val stored = applied.task
                            ?: return@withContext ClaimResult.Rejected(
                                ImportTaskRejectReason.NO_ACTIVE_TASK,
                                "claim produced no task",
                            )
                        // The returned identity is rebuilt from the stored task, so it reflects
                        // what the reducer wrote rather than the identity that was requested.
                        ClaimResult.Granted(ImportTaskIdentity.of(epoch, stored), stored)
                    }
                    is ImportTaskApplyResult.Rejected ->
                        ClaimResult.Rejected(applied.reason, applied.detail)
                    is ImportTaskApplyResult.PersistFailed ->
                        ClaimResult.PersistFailed(applied.detail)
                }
            }
        }
    }

    /** 在 dispatcher 上确认文件可启动;必要时先记录手动准入,再按需标记 IMPORTING。 */
    suspend fun prepareFileStart(
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean,
        resumeFence: DeviceImportResumeFence? = null,
        markStarted: Boolean = true,
    ): Boolean = withContext(dispatcher) {
        // Each early guard returns false without writing anything. The guards cover a closed or
        // changed gate, no loaded task, a different attempt of the task, and an unknown file key.
        val epoch = epochProvider()
        if (epoch == null || epoch != identity.accountEpoch) return@withContext false
        val task = ensureLoaded(epoch).task ?: return@withContext false
        if (!identity.sameAttempt(ImportTaskIdentity.of(epoch, task))) return@withContext false
        val target = task.fileByKey(fileKey) ?: return@withContext false
        // Only one file of a task may be IMPORTING at a time. A different file already importing
        // blocks this one; this same file already being IMPORTING does not.
        if (
            task.files.any {
                it.key(task.deviceMac) != fileKey && it.state == ImportFileState.IMPORTING
            }
        ) return@withContext false
        val manualSelectionId = target.manualSelectionId
        // A manual selection not yet accepted is first recorded as RuntimeAccepted through the
        // reducer. If that mutation is not Applied, whether rejected or not saved, the start is
        // refused, so the file does not start ahead of its admission record.
        if (manualSelectionId != null && target.manualSelectionAccepted != true) {
            // If no presentation scope can be built from the epoch and the device, the start is
            // refused.
            val scope = DeviceImportPresentationScope.of(
                epoch,
                DeviceRef(task.deviceMac, task.deviceType),
            ) ?: return@withContext false
            if (
                applyOnDispatcher(
                    DeviceManualAdmissionMutation.RuntimeAccepted(
                        scope = scope,
                        requestId = manualSelectionId,
                        identity = identity,
                        nowMs = clock(),
                    ),
                    epoch,
                ) !is ImportTaskApplyResult.Applied
            ) return@withContext false
        }
        // The envelope is read again through ensureLoaded instead of reusing the earlier task,
        // because the admission mutation above may have replaced the cached envelope.
        // explicitOriginalResume only counts when a resume fence is supplied; true without a fence
        // is treated as false.
        val admissible = DeviceImportQueuePolicy.mayStart(
            state = ensureLoaded(epoch),
            identity = identity,
            fileKey = fileKey,
            explicitOriginalResume = explicitOriginalResume && resumeFence != null,
        )
        // With markStarted false, admission alone decides the result. Otherwise a file already
        // IMPORTING is accepted as it is, and only a file in another state gets a
        // MarkFileImporting mutation, which must come back Applied. Short-circuiting keeps an
        // already importing file from being written a second time.
        admissible && (
            !markStarted || ensureLoaded(epoch).task?.fileByKey(fileKey)?.state ==
                ImportFileState.IMPORTING || applyOnDispatcher(
                ImportTaskMutation.MarkFileImporting(identity, fileKey, clock()),
                epoch,
            ) is ImportTaskApplyResult.Applied
        )
    }

    // Derives the fence from the last published flows rather than the dispatcher cache, so it can
    // run on any thread but does not see a mutation that is still in progress. The envelope built
    // here has an empty pendingReview.
    fun resumeFence(identity: ImportTaskIdentity): DeviceImportResumeFence? =
        DeviceImportResumeFence.of(
            ImportTaskEnvelope(
                schemaVersion = 5,
                accountEpoch = identity.accountEpoch,
                task = task.value,
                pendingReview = emptyList(),
                connectionChoices = connectionChoices.value,
                pendingManualAdmissions = manualAdmissions.value,
                pendingFileRecoveries = pendingFileRecoveries.value,
            ),
            identity,
        )

    /** 自动候选执行前的最终判断;带手动选择的文件直接放行,待恢复文件拒绝,其余交给回调。 */
    fun automaticFileChoiceAllows(
        identity: ImportTaskIdentity,
        fileKey: String,
        automaticChoiceAllows: (String) -> Boolean,
    ): Boolean {
        // Both the published identity and the live epoch must match the caller's attempt; if
        // either differs, the caller's attempt is stale.
        if (activeIdentity.value?.sameAttempt(identity) != true) return false
        if (epochProvider() != identity.accountEpoch) return false
        // The published task is used only when it belongs to the same attempt as the caller's
        // identity.
        val file = task.value?.takeIf { identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, it)) }
            ?.fileByKey(fileKey) ?: return false
        // A manually chosen file skips both the recovery check and the automatic callback.
        if (!file.manualSelectionId.isNullOrBlank()) {
            return true
        }
        // A pending recovery for this file key on the same device type and MAC (compared
        // case-insensitively) blocks automatic import of the file.
        if (pendingFileRecoveries.value.any {
                it.deviceType == identity.deviceType &&
                    it.deviceMac.equals(identity.deviceMac, ignoreCase = true) &&
                    it.fileKey == fileKey
            }
        ) return false
        return automaticChoiceAllows(fileKey)
    }

    /** 只读许可判断;不取得 ownership,也不写入任何状态。 */
    fun canPrepareFile(
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean,
        resumeFence: DeviceImportResumeFence? = null,
    ): Boolean {
        // Uses only the published flows and the epoch provider. It neither switches to the
        // dispatcher nor loads, so it returns false until a task has been published.
        if (activeIdentity.value?.sameAttempt(identity) != true) return false
        if (epochProvider() != identity.accountEpoch) return false
        val task = task.value ?: return false
        val file = task.fileByKey(fileKey) ?: return false
        // The published flows are packed into an envelope so DeviceImportQueuePolicy can judge it
        // the same way it judges a loaded one.
        val state = ImportTaskEnvelope(
            schemaVersion = 5,
            accountEpoch = identity.accountEpoch,
            task = task,
            pendingReview = emptyList(),
            connectionChoices = connectionChoices.value,
            pendingManualAdmissions = manualAdmissions.value,
            pendingFileRecoveries = pendingFileRecoveries.value,
        )
        // When the queue policy refuses, a second route can still allow the file. The task must be
        // RUNNING, the file WAITING with no original-resume requirement, and a cloud-accepted
        // manual admission for this epoch, task and selection id must list the file key among its
        // transfer keys.
        return DeviceImportQueuePolicy.mayStart(
            state = state,
            identity = identity,
            fileKey = fileKey,
            explicitOriginalResume = explicitOriginalResume && resumeFence != null,
        ) || (
            task.phase == ImportTaskPhase.RUNNING &&
                file.state == ImportFileState.WAITING &&
                file.requiresOriginalResume != true &&
                file.manualSelectionId != null &&
                manualAdmissions.value.any {
                    it.scope.accountEpoch == identity.accountEpoch &&
                        it.transferTaskId == identity.taskId &&
                        it.requestId == file.manualSelectionId &&
                        it.cloudAccepted &&
                        fileKey in it.transferKeys
                }
            )
    }

    internal fun canPrepareOwnedControlContinuation(
        request: DeviceFileImportRequest,
        fileKey: String,
        sourceSize: Long,
    ): Boolean {
        // Uses the same stale-attempt and epoch guards as the other read-only checks, against the
        // published state.
        val identity = request.identity
        if (activeIdentity.value?.sameAttempt(identity) != true) return false
        if (epochProvider() != identity.accountEpoch) return false
        val task = task.value ?: return false
        val state = ImportTaskEnvelope(
            schemaVersion = 5,
            accountEpoch = identity.accountEpoch,
            task = task,
            pendingReview = emptyList(),
            connectionChoices = connectionChoices.value,
            pendingManualAdmissions = manualAdmissions.value,
            pendingFileRecoveries = pendingFileRecoveries.value,
        )
        // A request counts as an explicit original resume only when all of these hold: it is a
        // manual start, it has no selection id, and its recorded fence equals the fence derived
        // from the current published state.
        val oldManualContinuation = request.startOrigin == SyncStartOrigin.MANUAL &&
            request.manualSelectionId == null &&
            request.originalResumeFence != null &&
            request.originalResumeFence ==
            DeviceImportResumeFence.of(state, identity)
        return DeviceImportQueuePolicy.mayPrepareOwnedContinuation(
            state = state,
            identity = identity,
            fileKey = fileKey,
            sourceSize = sourceSize,
            explicitOriginalResume = oldManualContinuation,
        )
    }

    /** 上传前的只读判断:同一尝试、同一账号,且队列策略允许发送。 */
    fun canSendFile(
        identity: ImportTaskIdentity,
        fileKey: String,
        explicitOriginalResume: Boolean,
        resumeFence: DeviceImportResumeFence? = null,
    ): Boolean {
        // Unlike canPrepareFile, this checks the epoch after building the envelope; the && still
        // stops maySend from running when the epoch differs.
        if (activeIdentity.value?.sameAttempt(identity) != true) return false
        val task = task.value ?: return false
        val state = ImportTaskEnvelope(
            schemaVersion = 5,
            accountEpoch = identity.accountEpoch,
            task = task,
            pendingReview = emptyList(),
            connectionChoices = connectionChoices.value,
            pendingManualAdmissions = manualAdmissions.value,
            pendingFileRecoveries = pendingFileRecoveries.value,
        )
        return epochProvider() == identity.accountEpoch &&
            DeviceImportQueuePolicy.maySend(
                state = state,
                identity = identity,
                fileKey = fileKey,
                explicitOriginalResume = explicitOriginalResume && resumeFence != null,
            )
    }

    // clock() is read on the caller's thread before apply switches to the dispatcher. apply then
    // routes this ClearTask through the completed-task checkpoint.
    suspend fun releaseOwner(
        identity: ImportTaskIdentity,
        reason: ImportTaskClearReason,
    ): ImportTaskApplyResult = apply(
        ImportTaskMutation.ClearTask(
            identity = identity,
            reason = reason,
            nowMs = clock(),
        ),
    )

    /** 释放当前账号的当前任务,不要求调用方持有 identity。 */
    suspend fun releaseCurrentTask(
        reason: ImportTaskClearReason,
    ): ImportTaskApplyResult = withContext(dispatcher) {
        // The identity is built from whatever task is loaded, so the clear targets the current
        // attempt without the caller having to know it.
        val epoch = epochProvider()
            ?: return@withContext ImportTaskApplyResult.Rejected(
                ImportTaskRejectReason.EPOCH_MISMATCH,
                "account epoch gate not open",
            )
        val task = ensureLoaded(epoch).task
            ?: return@withContext ImportTaskApplyResult.Rejected(
                ImportTaskRejectReason.NO_ACTIVE_TASK,
                "releaseCurrentTask without task",
            )
        // Calls the checkpoint path directly because this block already runs on the dispatcher
        // with a resolved epoch.
        applyWithCompletedCheckpoint(
            ImportTaskMutation.ClearTask(
                identity = ImportTaskIdentity.of(epoch, task),
                reason = reason,
                nowMs = clock(),
            ),
            epoch,
        )
    }

    /** 返回主账号槽与同账号隔离槽中的任务,供设备清理使用。 */
    suspend fun tasksForDeviceCleanup(expectedEpoch: Long): List<ImportTask> =
        withContext(dispatcher) {
            // A stale expectedEpoch returns an empty list, not an error.
            if (epochProvider() != expectedEpoch) return@withContext emptyList()
            val primary = ensureLoaded(expectedEpoch)
            // The quarantine copy is included only if it decodes as Valid and belongs to the same
            // epoch.
            val quarantine = decodedQuarantine(expectedEpoch)
            listOfNotNull(primary.task, quarantine?.task)
        }

    /**
     * 旧导入线程退出后清理指定设备的导入状态。先对主槽与隔离槽做归约预检,再清理匹配任务的
     * 部分资产,最后写隔离槽并提交主槽;任一步失败返回 false。
     */
    suspend fun clearDeviceImports(
        expectedEpoch: Long,
        device: DeviceRef,
        oldTransportExited: Boolean,
        forgetFileRecoveries: Boolean = false,
        clearPartialAssets: (ImportTask) -> Boolean,
    ): Boolean = withContext(dispatcher) {
        // Nothing is touched unless the old transport has exited and the gate still reports
        // expectedEpoch.
        if (epochProvider() != expectedEpoch || !oldTransportExited) return@withContext false
        val primary = ensureLoaded(expectedEpoch)
        // Earlier memory-only state is written first when possible, so the primary slot on disk
        // matches the state being reduced.
        flushPendingPersistIfNeeded(primary)
        val mutation = ImportTaskMutation.ClearDeviceImports(
            accountEpoch = expectedEpoch,
            device = device,
            oldTransportExited = oldTransportExited,
            nowMs = clock(),
            forgetFileRecoveries = forgetFileRecoveries,
        )
        // Dry run on the primary slot: if the reducer rejects the mutation, cleanup stops before
        // any asset is deleted.
        val primaryAccepted = ImportTaskReducer.reduce(
            state = primary,
            mutation = mutation,
            currentEpoch = expectedEpoch,
            quarantined = quarantined,
        ) as? ImportTaskReduceResult.Accepted ?: return@withContext false
        val quarantine = decodedQuarantine(expectedEpoch)
        // The quarantine slot is reduced with quarantined forced to true. If the slot exists and
        // the reducer rejects it, the whole cleanup stops; if there is no slot the result is null
        // and this step is skipped.
        val quarantineAccepted = quarantine?.let {
            ImportTaskReducer.reduce(it, mutation, expectedEpoch, true)
                as? ImportTaskReduceResult.Accepted
                ?: return@withContext false
        }
        // Only tasks that match the device lose their partial assets. An exception from the
        // callback counts as a failure.
        val tasks = listOfNotNull(primary.task, quarantine?.task)
            .filter { DeviceImportCleanupPolicy.matches(it, device) }
        for (task in tasks) {
            // The epoch is checked again before each deletion so that an account switch between
            // deletions stops the loop.
            if (
                epochProvider() != expectedEpoch ||
                runCatching { clearPartialAssets(task) }.getOrDefault(false).not()
            ) return@withContext false
        }
        // Last epoch check before anything is written to the store.
        if (epochProvider() != expectedEpoch) return@withContext false
        // The quarantine slot is written only when its reduced envelope differs (by equals) from
        // the one that was read.
        if (quarantineAccepted != null && quarantineAccepted.next != quarantine) {
            val next = quarantineAccepted.next
            val persisted = runCatching {
                // A slot left with no task, review, recovery or deferred batch is cleared rather
                // than saved empty.
                if (
                    next.task == null &&
                    next.pendingReview.isEmpty() &&
                    next.pendingFileRecoveries.isEmpty() &&
                    next.lastDeferredBatch == null
                ) {
                    store.clearQuarantine()
                } else {
                    store.saveQuarantine(next)
                }
            }.isSuccess
            if (!persisted) return@withContext false
            // quarantined is re-read from the store rather than assumed false, because a save
            // leaves a payload in the slot.
            quarantined = store.hasQuarantine()
        }
        // The primary commit goes through persist, so a save failure follows the usual revert or
        // memory-only rule and returns false here.
        persist(mutation, primaryAccepted, primary.task) is ImportTaskApplyResult.Applied
    }

    // Returns null when there is no payload, when the payload does not decode as Valid, or when it
    // belongs to another epoch. It never changes the quarantined flag.
    private fun decodedQuarantine(expectedEpoch: Long): ImportTaskEnvelope? {
        val payload = store.readQuarantine() ?: return null
        val outcome = ImportTaskCodec.decode(payload) as? ImportTaskLoadOutcome.Valid
            ?: return null
        return outcome.envelope.takeIf { it.accountEpoch == expectedEpoch }
    }

    /** 设备重置确认后清空当前账号的导入任务存储,并把内存状态重置为空。 */
    suspend fun clearAfterConfirmedDeviceReset(): Boolean = withContext(dispatcher) {
        // Without an open gate there is no epoch to reset to, so nothing is cleared.
        val epoch = epochProvider() ?: run {
            logSafe { Log.e(TAG, "设备重置后清导入任务失败:account epoch gate not open") }
            return@withContext false
        }
        // Memory is reset only after the store clear succeeds. On failure the cache, the flags and
        // the flows keep their previous values.
        runCatching { store.clearAfterConfirmedDeviceReset() }
            .onSuccess {
                val cleared = ImportTaskEnvelope.empty(epoch)
                // The empty envelope is cached under this epoch, so the next ensureLoaded does not
                // go back to the store.
                cachedEpoch = epoch
                cached = cleared
                quarantined = false
                pendingPersist = false
                publish(cleared)
                logSafe { Log.i(TAG, "设备重置已清空账号级导入任务状态") }
            }
            .onFailure {
                logSafe { Log.e(TAG, "设备重置后清导入任务失败:${it.message}") }
            }
            .isSuccess
    }

    /** mutation 公共入口:dispatcher 串行 → [ImportTaskReducer] 判定 → 落盘 → 发布。 */
    suspend fun apply(mutation: ImportTaskMutation): ImportTaskApplyResult =
        withContext(dispatcher) {
            // A closed gate rejects every mutation before anything is loaded.
            val epoch = epochProvider() ?: return@withContext ImportTaskApplyResult.Rejected(
                ImportTaskRejectReason.EPOCH_MISMATCH,
                "account epoch gate not open",
            )
            // Every ClearTask goes through the checkpoint path; all other mutations go straight to
            // the reducer.
            if (mutation is ImportTaskMutation.ClearTask) {
                applyWithCompletedCheckpoint(mutation, epoch)
            } else {
                applyOnDispatcher(mutation, epoch)
            }
        }

    internal suspend fun applyWithCompletedCheckpoint(
        mutation: ImportTaskMutation,
        epoch: Long,
    ): ImportTaskApplyResult {
        // The checkpoint applies only when all of these hold: a completed task is being expired,
        // the reducer would accept the clear, the device is MR20, and the task is not local-only.
        // Every other case goes straight to the epoch recheck.
        if (mutation is ImportTaskMutation.ClearTask &&
            mutation.reason == ImportTaskClearReason.COMPLETED_EXPIRED
        ) {
            val current = ensureLoaded(epoch)
            // This reduce is only a dry run to learn whether the clear would be accepted. Its
            // result is discarded, and applyOnDispatcher reduces again.
            val accepted = ImportTaskReducer.reduce(current, mutation, epoch, quarantined)
            val completed = current.task
            if (accepted is ImportTaskReduceResult.Accepted && completed != null &&
                completed.deviceType == DeviceType.MR20 && !completed.localOnly
            ) {
                // Cancellation is rethrown so the coroutine still cancels. Any other exception
                // counts as an unproven checkpoint.
                val proven = try {
                    beforeCompletedTaskClear(completed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                // Without proof, the completed task stays in place and the caller gets
                // PersistFailed.
                if (!proven) {
                    return ImportTaskApplyResult.PersistFailed(
                        "Recording batch row ownership checkpoint failed; completed task retained",
                    )
                }
            }
        }
        // 检查点可能挂起;恢复后必须确认账号世代没有变化。
        if (epochProvider() != epoch) {
            return ImportTaskApplyResult.Rejected(
                ImportTaskRejectReason.EPOCH_MISMATCH,
                "account changed during completed task checkpoint",
            )
        }
        return applyOnDispatcher(mutation, epoch)
    }

    /** 构造手动选择的准入 mutation,经 [applyManualAdmission] 提交。 */
    suspend fun prepareManualSelection(
        scope: DeviceImportPresentationScope,
        requestId: String,
        files: List<ImportTaskFile>,
        cloud: List<DeviceManualImportCloudClaim>,
        deferredFileKeys: Set<String>? = null,
    ): ImportTaskApplyResult {
        // The device and epoch for the policy callbacks come from the scope, using its normalized
        // MAC.
        val device = DeviceRef(scope.normalizedMac, scope.deviceType)
        // The callbacks and clock() run on the caller's thread before the mutation reaches the
        // dispatcher.
        val mutation = DeviceManualAdmissionMutation.Prepare(
            scope = scope,
            requestId = requestId,
            transferFiles = files,
            cloudClaims = cloud,
            deferAutomaticRemainder = defersAutomaticForManualTask(device, scope.accountEpoch),
            localOnly = localOnlyForNewTask(device, scope.accountEpoch),
            localDeletionConfirmation = deletionConfirmationForNewTask(device, scope.accountEpoch),
            nowMs = clock(),
            deferredFileKeys = deferredFileKeys,
        )
        return applyManualAdmission(mutation)
    }

    /**
     * Prepare 在 [ownershipMutex] 内先确认删除流程未占用所选的本地与云端文件再提交;
     * 其余准入 mutation 直接经 [apply] 提交。
     */
    suspend fun applyManualAdmission(
        mutation: DeviceManualAdmissionMutation,
    ): ImportTaskApplyResult {
        // Only Prepare needs the deletion check; other admission mutations skip the mutex.
        if (mutation !is DeviceManualAdmissionMutation.Prepare) return apply(mutation)
        ownershipMutex.withLock {
            // Keys from the transfer files and from the cloud claims are checked together, so
            // deletion ownership of either kind blocks the Prepare.
            val files = mutation.scope
            val all = mutation.transferFiles.map { it.key(files.normalizedMac) } +
                mutation.cloudClaims.map { it.fileKey }
            if (!deletionAllowsClaim(files.deviceType, files.normalizedMac, all)) {
                return ImportTaskApplyResult.Rejected(
                    ImportTaskRejectReason.OWNER_CONFLICT,
                    "device deletion owns the selected source",
                )
            }
            // apply runs while ownershipMutex is still held, so no claimOwner can slip in between
            // the check and the write.
            return apply(mutation)
        }
    }

    /** 当前任务与待处理手动准入已占有的文件 key。 */
    suspend fun ownedFileKeys(): Set<String> {
        // When the gate is closed, snapshot is null and the result is an empty set.
        val snapshot = snapshot()
        // The set combines the current task's keys, each admission's selected keys, and the keys
        // of any previous task recorded in an admission. Duplicates collapse into one entry.
        return (snapshot?.task?.ownedFileKeys.orEmpty() +
            snapshot?.pendingManualAdmissions.orEmpty()
                .flatMap { it.selectedKeys + it.previousTask?.ownedFileKeys.orEmpty() }).toSet()
    }

    /**
     * 用户显式从隔离槽恢复载荷的入口。要求 gate 开闸、当前处于 quarantine 且旧 transport 已退出;
     * 载荷须可解码且属于当前 epoch。恢复写盘成功后清隔离槽,quarantined 取隔离槽的实际状态。
     * 调用方拿到 [QuarantineRecovery.Rejected] 时**不得**自行 save。
     */
    suspend fun recoverFromQuarantine(
        oldTransportExited: Boolean,
    ): QuarantineRecovery = withContext(dispatcher) {
        val epoch = epochProvider()
            ?: return@withContext QuarantineRecovery.Rejected("account epoch gate not open")
        ensureLoaded(epoch)
        // If the account is not quarantined the caller gets Rejected, and the primary slot is not
        // overwritten.
        if (!quarantined) return@withContext QuarantineRecovery.Rejected("no quarantine")
        if (!oldTransportExited) {
            return@withContext QuarantineRecovery.Rejected("old transport not proven exited")
        }
        val payload = store.readQuarantine()
        // A missing payload only clears the in-memory flag; the primary slot is left alone.
        if (payload.isNullOrBlank()) {
            // 隔离槽已无载荷:内存中的 quarantined 标记已过期。
            quarantined = false
            return@withContext QuarantineRecovery.Rejected("quarantine payload missing")
        }
        when (val outcome = ImportTaskCodec.decode(payload)) {
            is ImportTaskLoadOutcome.Valid -> {
                // A valid payload from another epoch is reported as Undecodable rather than
                // restored into this account.
                if (outcome.envelope.accountEpoch != epoch) {
                    return@withContext QuarantineRecovery.Undecodable(
                        "payload belongs to epoch ${outcome.envelope.accountEpoch}",
                    )
                }
                val restored = outcome.envelope
                // The primary slot is written before the quarantine slot is cleared. If the save
                // fails, the method returns first and the payload stays recoverable.
                runCatching { store.save(restored) }
                    .onFailure {
                        return@withContext QuarantineRecovery.Rejected(
                            "persist failed: ${it.message}",
                        )
                    }
                // 恢复成功后清隔离槽;清除失败只记日志。
                runCatching { store.clearQuarantine() }
                    .onFailure {
                        logSafe { Log.e(TAG, "恢复后清 quarantine 失败: ${it.message}") }
                    }
                // quarantined follows the store, so a failed clear keeps the account quarantined
                // even though the primary slot was restored.
                quarantined = store.hasQuarantine()
                // ensureLoaded has already set cachedEpoch to this epoch, so the restored envelope
                // becomes the cache for this account.
                cached = restored
                publish(restored)
                logSafe {
                    Log.i(
                        TAG,
                        "quarantine 显式恢复成功: task=${restored.task?.taskId}",
                    )
                }
                QuarantineRecovery.Restored(restored.task)
            }
            is ImportTaskLoadOutcome.Corrupt -> {
                // Payloads that cannot be decoded are left in the slot by this method.
                QuarantineRecovery.Undecodable(outcome.reason)
            }
            is ImportTaskLoadOutcome.Unsupported -> {
                QuarantineRecovery.Undecodable("schemaVersion=${outcome.foundVersion}")
            }
            ImportTaskLoadOutcome.Empty -> {
                QuarantineRecovery.Undecodable("empty payload")
            }
        }
    }

    /**
     * 放弃隔离载荷:清除隔离槽。旧 transport 未证明退出时拒绝放弃。
     * 返回 true 表示已不再处于 quarantine;false 表示 gate 未开、被拒绝或清除失败。
     */
    suspend fun abandonQuarantine(oldTransportExited: Boolean): Boolean = withContext(dispatcher) {
        val epoch = epochProvider() ?: return@withContext false
        ensureLoaded(epoch)
        // Not being in quarantine already counts as success.
        if (!quarantined) return@withContext true
        if (!oldTransportExited) {
            logSafe { Log.w(TAG, "拒绝放弃 quarantine:旧 transport 未证明退出") }
            return@withContext false
        }
        // After a successful clear, quarantined is refreshed from the store, so the return value
        // reflects the slot's real state.
        runCatching { store.clearQuarantine() }
            .onSuccess {
                quarantined = store.hasQuarantine()
                logSafe {
                    Log.i(TAG, "用户放弃 quarantine 载荷,恢复起批能力(quarantine 仍在=$quarantined)")
                }
            }
            .onFailure {
                logSafe { Log.e(TAG, "放弃 quarantine 失败,仍禁起批: ${it.message}") }
                return@withContext false
            }
        !quarantined   // 清成功 → 解禁返回 true
    }

    /** 在已拿到 epoch 的 dispatcher 上完成:加载 → 补写 → reduce → 落盘 → 发布。 */
    private fun applyOnDispatcher(
        mutation: ImportTaskMutation,
        epoch: Long,
    ): ImportTaskApplyResult {
        val cachedBefore = ensureLoaded(epoch)
        // Earlier memory-only state is flushed before reducing, so it reaches disk even if this
        // mutation is then rejected.
        flushPendingPersistIfNeeded(cachedBefore)
        val reduceResult = ImportTaskReducer.reduce(
            state = cachedBefore,
            mutation = mutation,
            currentEpoch = epoch,
            quarantined = quarantined,
        )
        return when (reduceResult) {
            is ImportTaskReduceResult.Rejected -> {
                logSafe {
                    Log.w(
                        TAG,
                        "拒绝 mutation ${mutation::class.simpleName}: " +
                            "${reduceResult.reason} (${reduceResult.detail})",
                    )
                }
                ImportTaskApplyResult.Rejected(reduceResult.reason, reduceResult.detail)
            }
            is ImportTaskReduceResult.Accepted ->
                persist(mutation, reduceResult, cachedBefore.task)
        }
    }

    // Saves the reduced envelope, then updates memory and flows according to the outcome. The
    // mutation's revertOnPersistFailure flag chooses between the two failure paths.
    private fun persist(
        mutation: ImportTaskMutation,
        accepted: ImportTaskReduceResult.Accepted,
        previousTask: ImportTask?,
    ): ImportTaskApplyResult {
        val next = accepted.next
        val saveFailure = runCatching { store.save(next) }.exceptionOrNull()
        return if (saveFailure == null) {
            // pendingPersist is cleared because this save wrote the whole envelope, which includes
            // any earlier unsaved change.
            cached = next
            pendingPersist = false
            recordPersistedTask(next)
            publish(next)
            // Telemetry and diagnostics run inside logSafe, so a failure there cannot turn a
            // successful save into an error. A ClearTask with reason USER_STOP_CONFIRMED is
            // reported as a user cancellation.
            logSafe {
                RecordingPipelineTelemetry.transferCommitted(
                    previous = previousTask,
                    next = next.task,
                    epoch = next.accountEpoch,
                    userCancelled = mutation is ImportTaskMutation.ClearTask &&
                        mutation.reason == ImportTaskClearReason.USER_STOP_CONFIRMED,
                )
                emitPersistedDiagnostics(mutation, previousTask, next.task, next.accountEpoch)
            }
            ImportTaskApplyResult.Applied(next.task, accepted.effects)
        } else if (mutation.revertOnPersistFailure) {
            // 归属类:落盘失败 = 回滚内存(内存保持 mutation 前原样),调用方不得认定已交接。
            logSafe {
                Log.e(
                    TAG,
                    "归属类 mutation 落盘失败,已回滚内存(owner 保持原样),调用方需重试: " +
                        saveFailure.message,
                )
            }
            // cached is not touched on this path, so memory still holds the envelope from before
            // the mutation and the flows are not republished.
            ImportTaskApplyResult.PersistFailed("reverted: ${saveFailure.message}")
        } else {
            // 非归属类:内存已含该变化,保留直到下次成功写盘。
            cached = next
            // The flag makes the next applyOnDispatcher or clearDeviceImports retry the save
            // before reducing; a reload through ensureLoaded drops it.
            pendingPersist = true
            publish(next)
            logSafe {
                Log.e(
                    TAG,
                    "mutation 落盘失败,内存已保留待重试(owner 不遗忘): ${saveFailure.message}",
                )
            }
            ImportTaskApplyResult.PersistFailed("memory-only: ${saveFailure.message}")
        }
    }

    // onPersistedTask receives the whole envelope after each successful save or Valid load. Its
    // exceptions are logged and do not fail the caller.
    private fun recordPersistedTask(envelope: ImportTaskEnvelope) {
        try {
            onPersistedTask(envelope)
        } catch (e: Exception) {
            logSafe { Log.w(TAG, "记录设备同步时间失败", e) }
        }
    }

    private fun emitPersistedDiagnostics(
        mutation: ImportTaskMutation,
        previousTask: ImportTask?,
        nextTask: ImportTask?,
        epoch: Long,
    ) {
        // Diagnostics are emitted only when a task remains after the mutation; a cleared task
        // produces none.
        val task = nextTask ?: return
        val context = TransferLogContext(
            task.taskId,
            task.attemptId,
            null,
            task.deviceType.apiValue,
            epoch,
        )
        when (mutation) {
            is ImportTaskMutation.StartBatch -> DeviceTransferDiagnosticLog.emit(
                TransferEvent.TASK_CLAIMED,
                context,
                TransferStage.TASK,
                TransferResult.SUCCESS,
                mapOf(
                    "fileCount" to task.files.size,
                    "origin" to mutation.origin.name.lowercase(),
                ),
            )
            is ImportTaskMutation.BeginAttempt -> emitPhaseChanged(
                context,
                previousTask?.phase,
                task.phase,
                "begin_attempt",
            )
            is ImportTaskMutation.AppRelaunched -> emitPhaseChanged(
                context,
                previousTask?.phase,
                task.phase,
                "relaunch",
            )
            is ImportTaskMutation.Transition -> {
                emitPhaseChanged(context, previousTask?.phase, task.phase, "transition")
                // A terminal event fires only when the task enters COMPLETED, PARTIAL_DONE or
                // PAUSED_EXHAUSTED, not on a transition that stays inside the same terminal phase.
                if (
                    task.phase in TERMINAL_PHASES &&
                    previousTask?.phase != task.phase
                ) emitTaskTerminal(context, task, mutation.nowMs)
            }
            is ImportTaskMutation.MarkFileDone -> emitFileDone(task, mutation.fileKey)
            is ImportTaskMutation.CommitFileImport -> {
                // A committed file is reported as done and may also move the task's phase, so both
                // events are checked.
                emitFileDone(task, mutation.fileKey)
                emitPhaseChanged(context, previousTask?.phase, task.phase, "file_commit")
                if (
                    task.phase in TERMINAL_PHASES &&
                    previousTask?.phase != task.phase
                ) emitTaskTerminal(context, task, mutation.nowMs)
            }
            else -> Unit
        }
    }

    private fun emitFileDone(task: ImportTask, fileKey: String) {
        // Uses a file-scoped context instead of the task context. authoritativeSize is added only
        // when it is known.
        val file = task.fileByKey(fileKey) ?: return
        DeviceTransferDiagnosticLog.emit(
            TransferEvent.IMPORT_FILE_DONE,
            TransferDiagnostics.contextForFile(task.taskId, task.attemptId, fileKey),
            TransferStage.LEDGER,
            TransferResult.SUCCESS,
            mapOf(
                "fileState" to file.state.name.lowercase(),
            ) + listOfNotNull(file.authoritativeSizeBytes?.let { "authoritativeSize" to it }),
        )
    }

    private fun emitPhaseChanged(
        context: TransferLogContext,
        from: ImportTaskPhase?,
        to: ImportTaskPhase,
        reason: String,
    ) {
        // The from key is left out when there was no previous task.
        DeviceTransferDiagnosticLog.emit(
            TransferEvent.TASK_PHASE_CHANGED,
            context,
            TransferStage.TASK,
            TransferResult.SUCCESS,
            mapOf("to" to to.name.lowercase(), "reason" to reason) + listOfNotNull(from?.let { "from" to it.name.lowercase() }),
        )
    }

    private fun emitTaskTerminal(context: TransferLogContext, task: ImportTask, nowMs: Long) {
        // FAILED and OUTCOME_UNKNOWN both count as failed.
        val failed = task.files.count {
            it.state == ImportFileState.FAILED || it.state == ImportFileState.OUTCOME_UNKNOWN
        }
        // Pending means neither done nor failed. Example: 10 files, doneCount 6, 1 FAILED and 1
        // OUTCOME_UNKNOWN gives failed 2 and pending 10 − 6 − 2 = 2.
        val state = task.files.size - task.doneCount - failed
        // Only COMPLETED reports SUCCESS; PARTIAL_DONE and PAUSED_EXHAUSTED report FAILURE.
        // elapsedMs is clamped to 0 when the clock is behind createdAtMs.
        DeviceTransferDiagnosticLog.emit(
            TransferEvent.TASK_TERMINAL,
            context,
            TransferStage.TASK,
            if (task.phase == ImportTaskPhase.COMPLETED) {
                TransferResult.SUCCESS
            } else {
                TransferResult.FAILURE
            },
            mapOf(
                "completed" to task.doneCount,
                "failed" to failed,
                "pending" to state,
                "phase" to task.phase.name.lowercase(),
                "elapsedMs" to (nowMs - task.createdAtMs).coerceAtLeast(0L),
            ),
        )
    }

    // Retries saving the envelope that an earlier failed save left only in memory. If the retry
    // fails too, the flag stays set and the caller carries on with the memory state.
    private fun flushPendingPersistIfNeeded(state: ImportTaskEnvelope) {
        if (!pendingPersist) return
        val failure = runCatching { store.save(state) }.exceptionOrNull()
        if (failure == null) {
            pendingPersist = false
            runCatching {
                // Telemetry here reports the flushed envelope with no previous task, and its
                // exceptions are dropped.
                RecordingPipelineTelemetry.transferCommitted(
                    previous = null,
                    next = state.task,
                    epoch = state.accountEpoch,
                )
            }
            recordPersistedTask(state)
            logSafe { Log.i(TAG, "补写此前失败的任务载荷成功") }
        } else {
            logSafe {
                Log.w(TAG, "补写任务载荷仍失败,继续保留内存态: ${failure.message}")
            }
        }
    }

    /**
     * 加载缓存,epoch 变化或缓存为 null 时重载:
     * - Valid → 用 envelope,quarantined 取隔离槽状态;
     * - Empty → 空壳,quarantined 取隔离槽状态;
     * - Corrupt / Unsupported → 不覆盖持久载荷,quarantined=true,本轮返回空壳内存态。
     */
    private fun ensureLoaded(epoch: Long): ImportTaskEnvelope {
        val cache = cached
        if (cache != null && cachedEpoch == epoch) return cache
        // The store is asked only when the cache is empty or belongs to a different epoch.
        val fresh = when (val outcome = store.load(epoch)) {
            is ImportTaskLoadOutcome.Valid -> {
                // For Valid and Empty outcomes the quarantine flag is taken from the store;
                // onPersistedTask also sees a Valid load.
                quarantined = store.hasQuarantine()
                recordPersistedTask(outcome.envelope)
                outcome.envelope
            }
            ImportTaskLoadOutcome.Empty -> {
                quarantined = store.hasQuarantine()
                ImportTaskEnvelope.empty(epoch)
            }
            is ImportTaskLoadOutcome.Corrupt,
            is ImportTaskLoadOutcome.Unsupported -> {
                // Untrusted payloads stay on disk untouched. The account is marked quarantined
                // while memory holds an empty envelope.
                quarantined = true
                logSafe {
                    Log.e(TAG, "任务载荷不可信($outcome),已禁止起批,等显式恢复 / 放弃")
                }
                ImportTaskEnvelope.empty(epoch)
            }
        }
        cached = fresh
        cachedEpoch = epoch
        // A reload drops any pending memory-only state. The flag is reset before normalization so
        // that normalizeOnRelaunch can set it again if its save fails.
        pendingPersist = false
        // Normalization runs only on the first load of this repository instance; later reloads
        // publish the loaded envelope as it is.
        val normalized = normalizeOnRelaunch(fresh, epoch)
        publish(normalized)
        return normalized
    }

    /**
     * 进程内首次加载时经 [ImportTaskMutation.AppRelaunched] 走 reducer 归一化持久任务;
     * 落盘失败时保留内存结果并标记 pendingPersist。
     */
    private fun normalizeOnRelaunch(loaded: ImportTaskEnvelope, epoch: Long): ImportTaskEnvelope {
        if (relaunchNormalized) return loaded
        // The flag is set before any work, so a rejected or failed normalization is not retried by
        // this instance.
        relaunchNormalized = true
        // An envelope without a task needs no normalization but still uses up the single run.
        val before = loaded.task ?: return loaded
        val mutation = ImportTaskMutation.AppRelaunched(
            accountEpoch = epoch,
            nowMs = clock(),
            previousProcessExit = previousProcessExit(before),
        )
        val accepted = ImportTaskReducer.reduce(loaded, mutation, epoch, quarantined)
        // If the reducer rejects the mutation, the loaded envelope is kept unchanged.
        if (accepted !is ImportTaskReduceResult.Accepted) return loaded
        val after = accepted.next.task
        // Counts the files removed by normalization. Example: 5 files before and 3 after gives 2;
        // if the task is dropped entirely, all 5 count.
        val removedEmpty = before.files.size - (after?.files?.size ?: 0)
        val saveFailure = runCatching { store.save(accepted.next) }.exceptionOrNull()
        // A failed save still keeps the normalized result in memory and sets pendingPersist, so
        // the next mutation retries the write.
        if (saveFailure != null) {
            pendingPersist = true
            logSafe {
                Log.w(TAG, "冷启动归一化落盘失败,内存已生效,下次启动会重做: ${saveFailure.message}")
            }
        }
        // Replaces the raw envelope that ensureLoaded cached just before this call.
        cached = accepted.next
        logSafe {
            // If the phase is unchanged, only files were adjusted; if it changed, the stored phase
            // was not kept for this process.
            val msg = if (before.phase == after?.phase) {
                "持久任务中的不可导入文件已归一化"
            } else {
                "上一个进程留下的相位无法在本进程成立"
            }
            Log.i(
                TAG,
                "冷启动归一化: task=${before.taskId} ${before.phase} → " +
                    "${after?.phase}($msg)",
            )
            if (removedEmpty > 0) {
                Log.i(
                    TAG,
                    "event=empty_recording_excluded stage=task_migration " +
                        "deviceType=${before.deviceType} " +
                        "task=${DiagnosticToken.fileToken("task:${before.taskId}")} " +
                        "count=$removedEmpty",
                )
            }
        }
        logSafe { emitPersistedDiagnostics(mutation, before, accepted.next.task, accepted.next.accountEpoch) }
        return accepted.next
    }

    // Each flow is assigned separately without a lock, so a collector reading two flows may
    // briefly see values from different envelopes.
    private fun publish(envelope: ImportTaskEnvelope) {
        _manualAdmissions.value = envelope.pendingManualAdmissions
        _connectionChoices.value = envelope.connectionChoices
        // activeIdentity is null exactly when the envelope has no task.
        _activeIdentity.value = envelope.task?.let {
            ImportTaskIdentity.of(envelope.accountEpoch, it)
        }
        _pendingFileRecoveries.value = envelope.pendingFileRecoveries
        _lastDeferredBatch.value = envelope.lastDeferredBatch
        _task.value = envelope.task
        _pendingReview.value = envelope.pendingReview
    }

    companion object {
        private const val TAG = "ImportTaskRepository"

        /**
         * These are the phases that count as terminal for diagnostics; entering one emits
         * TASK_TERMINAL.
         */
        private val TERMINAL_PHASES = setOf(
            ImportTaskPhase.COMPLETED,
            ImportTaskPhase.PARTIAL_DONE,
            ImportTaskPhase.PAUSED_EXHAUSTED,
        )

        /**
         * Process-wide singleton, published through a volatile field for the double-checked lock
         * in getInstance.
         */
        @Volatile
        private var instance: ImportTaskRepository? = null

        fun getInstance(context: Context): ImportTaskRepository =
            instance ?: synchronized(this) {
                // Only the application context is passed on, so the singleton does not keep an
                // Activity alive.
                instance ?: create(context.applicationContext).also { instance = it }
            }

        /**
         * Production wiring. epochProvider returns the gate's generation only while the gate's
         * state is OPEN, and null otherwise. defersAutomaticForManualTask also logs the device's
         * explicit choice and the result on every call.
         */
        private fun create(appContext: Context): ImportTaskRepository =
        ImportTaskRepository(
            store = ImportTaskStore.forContext(appContext),
            epochProvider = {
                AccountEpochGates.get(appContext).snapshot()
                    .takeIf { it.state == AccountEpochGate.State.OPEN }?.generation
            },
            clock = { System.currentTimeMillis() },
            dispatcher = newSerialDispatcher(),
            ownershipMutex = Mutex(),
            deletionAllowsClaim = { type, mac, keys ->
                DeviceCleanupJournal.forContext(appContext).allowsClaim(type, mac, keys)
            },
            onPersistedTask = DeviceLastSyncStore.production(appContext)::record,
            localOnlyForNewTask = DeviceAutoImportStore::readLocalOnly,
            deletionConfirmationForNewTask = DeviceAutoImportStore::confirmedDeletionForCurrentBinding,
            defersAutomaticForManualTask = { device, epoch ->
                val automatic = DeviceAutoImportStore.explicitChoice(device, epoch)
                val defer = DeviceImportConnectionPolicy.shouldDeferManualRemainder(automatic)
                Log.i(
                    TAG,
                    "manual import connection preference type=${device.type} " +
                        "automatic=${automatic ?: "unavailable"} defer=$defer",
                )
                defer
            },
            beforeCompletedTaskClear = { task ->
                RecordingBatchOwnership.forContext(appContext).checkpointBeforeClear(task)
            },
            previousProcessExit = { task -> importProcessExit(appContext, task.updatedAtMs) },
        )

        private fun importProcessExit(
            context: Context,
            updatedAtMs: Long,
        ): ImportProcessExit {
            // Exit history comes from ActivityManager.getHistoricalProcessExitReasons, which
            // exists from API 30; older releases report UNKNOWN.
            if (Build.VERSION.SDK_INT < 30) return ImportProcessExit.UNKNOWN
            return runCatching {
                val manager = context.getSystemService(ActivityManager::class.java)
                    ?: return@runCatching ImportProcessExit.UNKNOWN
                // With pid 0 and a limit of 8, the call returns up to eight recent exit records
                // for the package; the first record whose process name matches the app's main
                // process is used.
                val record = manager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
                    .firstOrNull { it.processName == context.applicationInfo.processName }
                    ?: return@runCatching ImportProcessExit.UNKNOWN
                // An exit recorded before the task's last update did not interrupt this task, so
                // it gives no answer.
                if (record.timestamp < updatedAtMs) return@runCatching ImportProcessExit.UNKNOWN
                // User-requested and user-stopped exits map to USER_REQUESTED. Low memory,
                // crashes, ANR, excessive resource use and a dead dependency map to SYSTEM. Any
                // other reason maps to UNKNOWN.
                when (record.reason) {
                    android.app.ApplicationExitInfo.REASON_USER_REQUESTED,
                    android.app.ApplicationExitInfo.REASON_USER_STOPPED,
                    -> ImportProcessExit.USER_REQUESTED

                    android.app.ApplicationExitInfo.REASON_LOW_MEMORY,
                    android.app.ApplicationExitInfo.REASON_CRASH,
                    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
                    android.app.ApplicationExitInfo.REASON_ANR,
                    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                    android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED,
                    -> ImportProcessExit.SYSTEM

                    else -> ImportProcessExit.UNKNOWN
                }
            }.getOrDefault(ImportProcessExit.UNKNOWN)
        }

        /** 串行 dispatcher:所有 mutation + epoch 判定 + 落盘 + 发布收口于此。 */
        internal fun newSerialDispatcher(): CoroutineDispatcher =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "import-task-reducer")
            }.asCoroutineDispatcher()

        /**
         * Swallows any Throwable from logging or diagnostics, so they do not change a mutation's
         * outcome.
         */
        private fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (_: Throwable) {
                // 日志与诊断异常一律忽略。
            }
        }
    }
}
