package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImportTaskOrchestrator
@OptIn(ExperimentalCoroutinesApi::class)
@VisibleForTesting
constructor(
	private val context: Context,
	private val repository: ImportTaskRepository,
	evidenceSource: EvidenceSource?,
	private val clock: () -> Long = { System.currentTimeMillis() },
	private val monotonicClock: () -> Long = { SystemClock.elapsedRealtime() },
	private val liveWorkDispatcher: CoroutineDispatcher = Dispatchers.IO,
	private val admissionClosed: Boolean = true,
	private val reconcileTimeoutMs: Long
) {
	companion object {
		private const val TAG = "ImportTaskOrchestrator"

		private const val PCM_16KHZ_16BIT_MONO_BYTES_PER_SECOND = 16_000L * 2L

		/**
		 * Example: 60 s gives 60 * 32000 / 8 = 240000 bytes. The Int is widened to Long before
		 * multiplying, so large durations do not overflow Int.
		 */
		internal fun durationEstimateBytes(durationSec: Int): Long =
			durationSec * PCM_16KHZ_16BIT_MONO_BYTES_PER_SECOND / 8L

		/** 日志失败不影响调用方。 */
		private inline fun logSafe(block: () -> Unit) {
			// This catches every Throwable, including cancellation, so a logging failure never
			// propagates to the caller.
			try {
				block()
			} catch (e: Throwable) {
			}
		}
	}

	private var reconcileEvidenceJob: Job? = null
	private var reconcileTimeoutJob: Job? = null
	// SupervisorJob keeps one failed timer from cancelling the other jobs in this scope.
	private val scope = CoroutineScope(SupervisorJob() + liveWorkDispatcher)
	private val reconcileTimeoutGeneration = AtomicLong()
	private val reconcileEvidenceMutex = kotlinx.coroutines.sync.Mutex()

	/**
	 * 武装本次进入的核对硬超时：超时到且仍是同一代时取消仍在进行的证据采集，
	 * 并回落到进入核对前的状态。返回本次的代号。
	 */
	private fun armReconcileTimeout(enteredIdentity: ImportTaskIdentity, localEvidence: Job): Long {
		// Each arming gets a new generation. The previous timer and evidence job are cancelled, so
		// at most one of each stays tracked.
		val generation = reconcileTimeoutGeneration.incrementAndGet()
		reconcileTimeoutJob?.cancel()
		reconcileEvidenceJob?.cancel()
		reconcileEvidenceJob = localEvidence
		reconcileTimeoutJob = scope.launch {
			delay(reconcileTimeoutMs)
			// A later arm, disarm or cancel has moved the generation on, so this timer is stale
			// and must not roll the task back.
			if (reconcileTimeoutGeneration.get() != generation) return@launch
			localEvidence.cancel()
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

	private suspend fun cancelReconciliationWork() {
		// Bump the generation first, so a timer already past its delay sees a stale generation and
		// skips the rollback.
		reconcileTimeoutGeneration.incrementAndGet()
		reconcileTimeoutJob?.cancel()
		reconcileTimeoutJob = null
		val job = reconcileEvidenceJob
		job?.cancelAndJoin()
		// 等待持有证据锁的工作结束
		reconcileEvidenceMutex.withLock { }
		// Clear the field only if no new arming replaced the job during the suspension above.
		if (reconcileEvidenceJob === job) reconcileEvidenceJob = null
	}

	private fun disarmReconcileTimeout(generation: Long) {
		// Only the current arming may disarm. If a newer arming has already bumped the generation,
		// the CAS fails and the newer timer job is left running.
		if (!reconcileTimeoutGeneration.compareAndSet(generation, generation + 1)) return
		reconcileTimeoutJob?.cancel()
		reconcileTimeoutJob = null
	}

	private fun fileKey(deviceMac: String, file: DeviceFileSyncManager.DeviceFile): String =
		SyncedDeviceFileStore.buildKey(deviceMac, file.dir, file.fileName)

	/** 外部证据源端口：BLE、离线库与系统设置判定走这里。 */
	interface EvidenceSource {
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
		suspend fun deviceFileKeys(deviceType: DeviceType, dirs: List<String>): Set<String>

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

		data class NotStarted(val reason: String) : ReconcileResult

		/** 任务已落定到某阶段，无需续做。 */
		data class Settled(val phase: ImportTaskPhase) : ReconcileResult
	}

}
