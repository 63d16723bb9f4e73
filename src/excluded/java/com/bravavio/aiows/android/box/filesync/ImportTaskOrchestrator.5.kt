package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
) {
    private val reconcileTimeoutGeneration = AtomicLong()
    private val reconcileEvidenceMutex = Mutex()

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
        val envelope = repository.snapshot() ?: return ReconcileResult.NoTask
        val task = envelope.task ?: return ReconcileResult.NoTask
        val identity = ImportTaskIdentity.of(envelope.accountEpoch, task)
        if (expectedIdentity != null && !identity.sameAttempt(expectedIdentity)) {
            return ReconcileResult.NotStarted("original resume intent was superseded")
        }
        val recordingResume = trigger == ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME
        // A Card recording resume needs a HERA_CLIP task still paused for the user, a known prior
        // identity and current admission; otherwise another flow owns the session.
        if (recordingResume && (task.deviceType != DeviceType.HERA_CLIP ||
                task.phase != ImportTaskPhase.PAUSED_AWAITING_USER ||
                expectedIdentity == null ||
                !automaticResumeAdmission())
        ) {
            return ReconcileResult.NotStarted("recording pause no longer owns this Card session")
        }
        if (trigger.automaticResume && (!automaticResumeAdmission() || !task.canRecoverOnForeground())) {
            return ReconcileResult.NotStarted("not a known recoverable interruption")
        }
        // Blocked system settings win over every later check and settle the task without starting
        // evidence work.
        if (evidence.systemSettingsBlocked()) {
            transition(identity, ImportTaskPhase.SETTINGS_REQUIRED)
            return ReconcileResult.Settled(ImportTaskPhase.SETTINGS_REQUIRED)
        }
        // A Card exit admission, when given, replaces the automatic one for the judgement and the
        // later re-check.
        val effectiveAdmission = cardExitAdmission ?: automaticResumeAdmission
        // Automatic resumes skip this gate; their admission is checked at the BeginAttempt step
        // instead.
        if (task.requiresCardWifiExitProof() &&
            !trigger.automaticResume &&
            (cardExitAdmission == null || !cardExitAdmission())
        ) {
            return ReconcileResult.Blocked("Waiting for verified Card transport recovery")
        }
        // Without a connected device address no evidence can be read, so the phase is left
        // untouched.
        if (evidence.connectedDeviceMac().isNullOrBlank()) {
            return ReconcileResult.NotStarted("BLE 未连接,核对不启动(phase 保持 ${task.phase})")
        }
        // A task already in RECONCILING is judged again without a new transition.
        if (task.phase != ImportTaskPhase.RECONCILING) {
            if (!ImportTaskPhaseGraph.allows(task.phase, ImportTaskPhase.RECONCILING)) {
                return ReconcileResult.NotStarted("phase=${task.phase} 不经核对(出口是重试或结束)")
            }
            if (!transition(identity, ImportTaskPhase.RECONCILING)) {
                return ReconcileResult.NotStarted("进入 RECONCILING 被拒,核对未启动")
            }
        }

        // The stored task is re-read after entering RECONCILING because the transition may have
        // been rejected or raced; the judgement runs only on a task confirmed to be in
        // RECONCILING.
        val reconcilingEnvelope = repository.snapshot() ?: return ReconcileResult.NoTask
        val reconcilingTask = reconcilingEnvelope.task ?: return ReconcileResult.NoTask
        if (reconcilingTask.phase != ImportTaskPhase.RECONCILING) {
            return ReconcileResult.NotStarted("phase=${reconcilingTask.phase},核对未启动")
        }
        val reconcileIdentity = ImportTaskIdentity.of(reconcilingEnvelope.accountEpoch, reconcilingTask)

        // Evidence judgements are serialized; the job is started only after the timeout is armed.
        val evidenceWork = scope.async(start = CoroutineStart.LAZY) {
            reconcileEvidenceMutex.withLock {
                currentCoroutineContext().ensureActive()
                judge(reconcilingTask, trigger, reconcileIdentity, effectiveAdmission)
            }
        }
        // The timeout is armed before the lazy job starts, so the judgement can never run
        // unguarded; the returned generation marks this run as the current owner.
        val generation = armReconcileTimeout(reconcileIdentity, evidenceWork)
        val outcome = try {
            evidenceWork.start()
            evidenceWork.await()
        } catch (e: CancellationException) {
            // Cancellation of this coroutine itself is rethrown here; only cancellation of the
            // evidence job (by the timeout or a newer reconcile) is turned into a Blocked result.
            currentCoroutineContext().ensureActive()
            return ReconcileResult.Blocked("本轮核对已结束，请检查设备状态后再继续")
        } finally {
            // The evidence job runs in the shared scope, not as a child of this call, so it is
            // cancelled explicitly on every exit, including when the caller is cancelled while
            // awaiting.
            evidenceWork.cancel()
        }

        // A newer reconcile (or the timeout) has taken over this generation.
        if (reconcileTimeoutGeneration.get() != generation) {
            return ReconcileResult.NotStarted("旧核对已退休，忽略迟到结果")
        }
        val latestTask = repository.snapshot()?.task
        if (latestTask == null) {
            disarmReconcileTimeout(generation)
            return ReconcileResult.NoTask
        }
        // The account epoch of the reconciling snapshot is reused, so a result is applied only to
        // the same attempt it judged.
        val latestIdentity = ImportTaskIdentity.of(reconcilingEnvelope.accountEpoch, latestTask)
        if (!latestIdentity.sameAttempt(reconcileIdentity) || latestTask.phase != ImportTaskPhase.RECONCILING) {
            disarmReconcileTimeout(generation)
            return ReconcileResult.NotStarted("核对任务或状态已改变，忽略旧结果")
        }

        val result = when (val action = ImportTaskOrchestratorRules.actionFor(outcome)) {
            ImportTaskOrchestratorRules.ReconcileAction.BeginAttempt -> {
                // Admission is checked again after the judgement, since the resume may have lost
                // its right to proceed while evidence was being gathered; a recording resume falls
                // back to PAUSED_AWAITING_USER, anything else to INTERRUPTED.
                if ((recordingResume || trigger.automaticResume || task.requiresCardWifiExitProof()) &&
                    !effectiveAdmission()
                ) {
                    val phase = if (recordingResume) {
                        ImportTaskPhase.PAUSED_AWAITING_USER
                    } else {
                        ImportTaskPhase.INTERRUPTED
                    }
                    transition(latestIdentity, phase, task.interruptionReason)
                    disarmReconcileTimeout(generation)
                    return ReconcileResult.Settled(phase)
                }
                val applyResult = repository.apply(
                    ImportTaskMutation.BeginAttempt(
                        latestIdentity,
                        clock(),
                        automaticResume = trigger.automaticResume,
                        requiresCardWifiExitProof = task.requiresCardWifiExitProof(),
                    ),
                )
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
            disarmReconcileTimeout(generation)
        }
        return result
    }

    companion object {
        // 32 kbit/s expressed in bytes.
        internal fun durationEstimateBytes(durationSec: Int): Long = durationSec * 32000L / 8L

        /**
         * Failures while logging are swallowed so they can never change the reconcile result.
         */
        private inline fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
            }
        }
    }
}
