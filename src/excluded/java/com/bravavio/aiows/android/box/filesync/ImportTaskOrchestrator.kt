package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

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
    private var reconcileEvidenceJob: Job? = null

    /** reconcile 等待超时计时器。 */
    private var reconcileTimeoutJob: Job? = null

    private val reconcileTimeoutGeneration = AtomicLong(0L)

    private val reconcileEvidenceMutex = Mutex()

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
        // expectedEpoch and manualRequestId are passed through unchanged. Deciding whether the
        // owner is granted is left to the repository.
        val claim = repository.claimOwner(deviceType, deviceMac, taskFiles, origin, expectedEpoch, manualRequestId)
        val decision = rules.decideStart(claim)
        // Only Abort is logged. Any other decision goes back to the caller with no side effect
        // here.
        if (decision is ImportTaskOrchestratorRules.StartDecision.Abort) {
            logSafe {
                Log.w(TAG, "起批被拒,不启动 transport: ${decision.reason}(可重试=${decision.recoverable})")
            }
        }
        return decision
    }

    /** 引擎未起传时释放 owner;返回是否释放成功。 */
    suspend fun releaseUnstartedBatch(identity: ImportTaskIdentity): Boolean {
        val result = repository.releaseOwner(identity, ImportTaskClearReason.TRANSPORT_NOT_STARTED)
        // Every result other than Applied counts as a failed release, and the caller gets false.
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
        // With no identity, the method returns before launching, so nothing is written for that
        // file.
        val id = identity ?: return
        // This is fire-and-forget: the apply result is dropped, and clock() is read when the
        // coroutine runs, not when this method is called.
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

    fun onFileImported(event: ImportedRecordingEvent) {
        // The method returns before the write happens. The order of writes across several events
        // depends on how scope schedules them.
        scope.launch { persistFileImported(event) }
    }

    companion object {
        private const val TAG = "ImportTaskOrchestrator"

        internal fun durationEstimateBytes(durationSec: Int): Long {
            // Multiplying by 32000L keeps the math in Long, so large durations cannot overflow
            // Int. This works out to 4000 bytes per second; for example, 60 s gives 240,000 bytes.
            return durationSec * 32000L / 8L
        }

        /**
         * 吞掉日志调用抛出的任何异常,日志失败不影响流程。
         */
        private inline fun logSafe(block: () -> Unit) {
            // This catches Throwable, errors included, so a failing log call can never end the
            // surrounding coroutine or caller.
            try {
                block()
            } catch (_: Throwable) {
            }
        }
    }
}
