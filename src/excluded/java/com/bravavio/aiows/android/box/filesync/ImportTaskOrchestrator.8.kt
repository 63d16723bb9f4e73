package com.bravavio.aiows.android.box.filesync

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

public class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val clock: () -> Long,
) {
    public companion object {
        // Byte size of a recording of the given length at 32 kbit/s.
        internal fun durationEstimateBytes(durationSec: Int): Long = durationSec * 32000L / 8L

        // Runs the block and ignores any failure it throws.
        private fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
            }
        }
    }

    private suspend fun persistFileOutcomes(
        task: ImportTask,
        outcomes: List<ImportFileState>,
        identity: ImportTaskIdentity,
    ) {
        val envelope = repository.snapshot() ?: return
        val currentTask = envelope.task ?: return
        val currentIdentity = ImportTaskIdentity.of(envelope.accountEpoch, currentTask)
        // Outcomes are written only while the stored task is still the same attempt and in
        // RECONCILING; a newer attempt or phase change makes this a no-op.
        if (!currentIdentity.sameAttempt(identity) || currentTask.phase != ImportTaskPhase.RECONCILING) return

        task.files.forEachIndexed { index, file ->
            val outcome = outcomes.getOrNull(index)
            if (outcome == null || outcome == file.state) return@forEachIndexed
            val key = file.key(task.deviceMac)
            val mutation =
                when (outcome) {
                    ImportFileState.DONE -> ImportTaskMutation.MarkFileDone(identity, key, file.localAudioPath.orEmpty(), clock())
                    ImportFileState.OUTCOME_UNKNOWN -> ImportTaskMutation.MarkFileOutcomeUnknown(identity, key, clock())
                    // These states produce no mutation; only DONE and OUTCOME_UNKNOWN are recorded
                    // here.
                    ImportFileState.WAITING, ImportFileState.IMPORTING, ImportFileState.FAILED -> null
                }
            // Cancellation is checked before each write, so a cancelled run stops between files
            // and never applies a partial set after cancellation.
            coroutineContext.ensureActive()
            if (mutation != null) repository.apply(mutation)
        }
    }

    /**
     * A reason is given only when interrupting while BLE is down and system settings are not
     * blocking; otherwise the cause is left unset.
     */
    private fun knownInterruption(target: ImportTaskPhase): ImportTaskInterruptionReason? {
        return when {
            target != ImportTaskPhase.INTERRUPTED -> null
            evidence.isBleConnected() -> null
            evidence.systemSettingsBlocked() -> null
            else -> ImportTaskInterruptionReason.LINK_LOST
        }
    }

    private suspend fun transitionCurrent(target: ImportTaskPhase): Boolean {
        val envelope = repository.snapshot() ?: return false
        val task = envelope.task ?: return false
        return transition(ImportTaskIdentity.of(envelope.accountEpoch, task), target)
    }

    private suspend fun transition(
        identity: ImportTaskIdentity,
        target: ImportTaskPhase,
        interruptionReason: ImportTaskInterruptionReason? = null,
    ): Boolean =
        repository
            .apply(
                ImportTaskMutation.Transition(
                    identity = identity,
                    targetPhase = target,
                    observedAtMs = clock(),
                    interruptionReason = interruptionReason,
                ),
            )
            .let { it is ImportTaskApplyResult.Applied }
}
