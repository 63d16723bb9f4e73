package com.bravavio.aiows.android.box.filesync

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val scope: CoroutineScope,
    private val clock: () -> Long
) {

    companion object {
        private const val TAG = "ImportTaskOrchestrator"

        /** 按 32 kbit/s 估算给定时长的字节数。 */
        internal fun durationEstimateBytes(durationSec: Int): Long = durationSec * 32000L / 8L

        /**
         * Any Throwable from the block is swallowed, so a logging failure never aborts the
         * coroutine that is applying the state change.
         */
        private inline fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
            }
        }
    }

    /** 同步层失败：记录在途失败文件，再落到失败后的相位。 */
    fun onSyncError(identity: ImportTaskIdentity?) {
        // A null identity has no attempt to compare against, so the event is dropped.
        if (identity == null) return
        scope.launch {
            val envelope = repository.snapshot() ?: return@launch
            val task = envelope.task ?: return@launch
            // 过期 attempt 的失败不得中断当前批 — 同 onSyncStopped。
            if (!ImportTaskIdentity.of(envelope.accountEpoch, task).sameAttempt(identity)) {
                logSafe { Log.w(TAG, "忽略旧 attempt 的批次失败: ${identity.toLogString()}") }
                return@launch
            }
            // Only a RUNNING task takes a failure landing. A task already paused, interrupted or
            // finished keeps its phase.
            if (task.phase != ImportTaskPhase.RUNNING) return@launch
            val landing = ImportTaskOrchestratorRules.landingAfterFailure(
                task = task,
                bleConnected = evidence.isBleConnected(),
                systemSettingsBlocked = evidence.systemSettingsBlocked()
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
        // This is fire-and-forget, and the caller never learns whether the stop landed. Callers
        // that must wait use onSyncStoppedAndAwait.
        scope.launch { applySyncStopped(reason, identity) }
    }

    /**
     * 停止落地的挂起入口——供必须等权威落地才能继续的调用方。
     * 与事件入口同一 [ImportTaskOrchestratorRules.landingAfterStop] 决策，但在调用方协程里 await。
     */
    suspend fun onSyncStoppedAndAwait(reason: SyncStopReason, identity: ImportTaskIdentity) =
        applySyncStopped(reason, identity)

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
        when (val landing = ImportTaskOrchestratorRules.landingAfterStop(reason, task.phase)) {
            ImportTaskOrchestratorRules.StopLanding.Ignore -> Unit
            is ImportTaskOrchestratorRules.StopLanding.Transition -> {
                // Every stop reason other than LINK_LOST lands with no interruption reason.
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

    suspend fun finishRecordingPause(identity: ImportTaskIdentity): Boolean {
        // expectedPhase makes this transition conditional. If the task has already left
        // PAUSED_RECORDING, it is not moved to PAUSED_AWAITING_USER.
        val result = repository.apply(
            ImportTaskMutation.Transition(
                ownership = identity,
                target = ImportTaskPhase.PAUSED_AWAITING_USER,
                nowMs = clock(),
                expectedPhase = ImportTaskPhase.PAUSED_RECORDING
            )
        )
        // Any result other than Applied, including a phase mismatch or ownership mismatch, is
        // reported as false.
        return result is ImportTaskApplyResult.Applied
    }

    /**
     * This overload takes no identity and acts on whatever task is current. The overload below
     * only moves the matching attempt.
     */
    suspend fun markPausedByUser(): Boolean {
        return transitionCurrent(ImportTaskPhase.PAUSED_USER)
    }

    suspend fun markPausedByUser(identity: ImportTaskIdentity): Boolean {
        return transition(
            identity,
            ImportTaskPhase.PAUSED_USER
        )
    }

}
