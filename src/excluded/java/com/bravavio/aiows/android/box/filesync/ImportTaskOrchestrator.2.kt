package com.bravavio.aiows.android.box.filesync

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 2 of 9 of the ImportTaskOrchestrator class. This part holds the
// import persistence, MR20 commit and failure handling, and the sync-completed hook.
// Members used here but declared in other parts:
//   private suspend fun applySyncStopped(reason: SyncStopReason, identity: ImportTaskIdentity)
//   private fun knownInterruption(target: ImportTaskPhase): ImportTaskInterruptionReason
//   private suspend fun transition(identity: ImportTaskIdentity, target: ImportTaskPhase, interruptionReason: ImportTaskInterruptionReason? = null): Boolean
//   interface EvidenceSource
class ImportTaskOrchestrator internal constructor(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
) {

    companion object {
        /** 按 32 kbps 码率估算给定时长对应的字节数。 */
        internal fun durationEstimateBytes(durationSec: Int): Long = durationSec * 32000L / 8L

        /** 日志调用失败时静默忽略。 */
        private inline fun logSafe(block: () -> Unit) {
            // Any Throwable from the logging block is swallowed, so a logging failure never aborts
            // an import step.
            try {
                block()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 持久化已导入的录音：结束标记收尾的走 MR20 提交；否则先记录权威大小，再标记文件完成。
     * 返回最后一次变更是否已生效。
     */
    suspend fun persistFileImported(event: ImportedRecordingEvent): Boolean {
        val identity = event.identity
        val recording = event.recording
        if (!event.hasMatchingDevice()) return false
        val acceptedLoss = recording.acceptedLoss
        // End-marker completions bypass the size check and go through the single commit mutation,
        // which also carries the accepted loss.
        if (acceptedLoss != null && acceptedLoss.isEndMarkerCompletion) {
            return onMr20FileImportCommitted(event) is ImportTaskApplyResult.Applied
        }
        // A non-positive authoritative size is never recorded; the file stays not done and false
        // is returned.
        if (recording.authoritativeSizeBytes <= 0L) return false
        val fileKey = SyncedDeviceFileStore.buildKey(
            identity.deviceMac, recording.deviceDir, recording.sourceFileName,
        )
        val sizeResult = repository.apply(
            ImportTaskMutation.RecordAuthoritativeSize(identity, fileKey, recording.authoritativeSizeBytes, clock()),
        )
        // The file is marked done only after its size was recorded; a rejected size write leaves
        // the file untouched.
        if (sizeResult !is ImportTaskApplyResult.Applied) return false
        return repository.apply(
            ImportTaskMutation.MarkFileDone(identity, fileKey, recording.localPath, clock()),
        ) is ImportTaskApplyResult.Applied
    }

    /** 提交 MR20 文件导入；设备身份不匹配时拒绝。 */
    suspend fun onMr20FileImportCommitted(event: ImportedRecordingEvent): ImportTaskApplyResult {
        val identity = event.identity
        val recording = event.recording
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
        return repository.apply(
            ImportTaskMutation.FailFileAndAdvance(
                identity = identity,
                fileKey = file.key(identity.deviceMac),
                atMillis = clock(),
            ),
        )
    }

    /**
     * MR20 批次失败：仅处理当前 attempt 且处于 RUNNING 的任务。
     * 任务设备正在录音需等待时按录音抢占停止同步；没有 IMPORTING 文件时落 INTERRUPTED；
     * 否则按失败落地规则标记失败文件并转移阶段。
     */
    suspend fun onMr20BatchFailed(identity: ImportTaskIdentity) {
        val envelope = repository.snapshot() ?: return
        val task = envelope.task ?: return
        // Events from an older attempt or account epoch are dropped, so a late failure cannot move
        // a newer task.
        if (!ImportTaskIdentity.of(envelope.accountEpoch, task).sameAttempt(identity)) return
        if (task.phase != ImportTaskPhase.RUNNING) return
        val connectedMac = evidence.connectedDeviceMac()
        // Recording preemption applies only when the connected MAC equals the task device,
        // compared case-insensitively; a null MAC never matches.
        if (BondImportRecordingPolicy.shouldWaitForRecording(
                task.deviceType,
                evidence.isDeviceRecording(),
                connectedMac != null && connectedMac.equals(task.deviceMac, ignoreCase = true),
            )
        ) {
            applySyncStopped(SyncStopReason.RECORDING_PREEMPT, identity)
            return
        }
        // With no file in IMPORTING there is nothing to mark failed, so the task is only
        // interrupted.
        if (task.phase == ImportTaskPhase.RUNNING && task.files.none { it.state == ImportFileState.IMPORTING }) {
            transition(identity, ImportTaskPhase.INTERRUPTED)
            return
        }
        val landing = ImportTaskOrchestratorRules.landingAfterFailure(
            task, evidence.isBleConnected(), evidence.systemSettingsBlocked(),
        )
        // The landing rule may name no file to fail; the phase transition still happens.
        landing.failFileKey?.let { failFileKey ->
            repository.apply(ImportTaskMutation.MarkFileFailed(identity, failFileKey, clock()))
        }
        transition(identity, landing.phase, knownInterruption(landing.phase))
    }

    /**
     * 同步批次完成：仅当前 attempt 的任务按批次完成规则转移到下一阶段；
     * 旧 attempt 的批次完成只记日志后忽略。
     */
    fun onSyncCompleted(identity: ImportTaskIdentity?) {
        if (identity == null) return
        // The check and transition run in the scope's coroutine, so this returns before the task
        // changes.
        scope.launch {
            val snapshot = repository.snapshot() ?: return@launch
            val task = snapshot.task ?: return@launch
            // A stale completion only logs; the current task's phase is left as is.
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
}
