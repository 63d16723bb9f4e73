package com.bravavio.aiows.android.box.filesync

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val clock: () -> Long,
) {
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
        val connected = evidence.connectedDeviceMac()
        if (connected.isNullOrBlank() || !connected.equals(task.deviceMac, ignoreCase = true)) {
            return ImportTaskReconciler.Outcome.KeepInterrupted
        }
        if (!evidence.oldTransportExited()) return ImportTaskReconciler.Outcome.Blocked("old transport not proven exited")
        if (trigger == ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME && !automaticResumeAdmission()) {
            return ImportTaskReconciler.Outcome.KeepInterrupted
        }

        // True while this resume attempt is still admitted and the task is still reconciling.
        fun resumeEvidenceCurrent(): Boolean =
            automaticResumeAdmission() &&
                repository.activeIdentity.value?.sameAttempt(identity) == true &&
                repository.task.value?.phase == ImportTaskPhase.RECONCILING

        // Card resumes, card Wi-Fi exit cases and automatic resumes not caused by link loss go
        // through the recovery listing; only the rest list the device catalog directly.
        val deviceKeys = if (
            trigger != ImportTaskReconciler.Trigger.CARD_RECORDING_RESUME &&
            (!trigger.automaticResume ||
                task.interruptionReason == ImportTaskInterruptionReason.LINK_LOST) &&
            !requiresCardWifiExitProof(task)
        ) {
            // Catalog listing covers only the distinct directories the task's files live in, so a
            // directory shared by many files is listed once.
            task.files.map { it.dir }.distinct().let { evidence.deviceFileKeys(task.deviceType, it) }
        } else {
            // Recovery listing receives the admission check, so it can stop when the resume
            // attempt is no longer current.
            evidence.recoveryDeviceFileKeys(task, trigger, ::resumeEvidenceCurrent)
        } ?: return ImportTaskReconciler.Outcome.Blocked("device catalog or transport exit unverified")

        if (requiresCardWifiExitProof(task)) {
            if (!automaticResumeAdmission()) {
                return ImportTaskReconciler.Outcome.Blocked(
                    "Card exit confirmation could not be persisted"
                )
            }
            // The exit confirmation is applied only if the repository still holds this attempt's
            // identity in the reconciling phase; any other result blocks the resume.
            val confirmed = repository.apply(
                ImportTaskMutation.ConfirmCardWifiExit(
                    expected = identity,
                    phase = ImportTaskPhase.RECONCILING,
                    at = clock(),
                )
            )
            if (confirmed !is ImportTaskApplyResult.Applied) {
                return ImportTaskReconciler.Outcome.Blocked(
                    "Card exit confirmation could not be persisted"
                )
            }
        }

        val evidenceById = task.files.map { file ->
            val ledgerKey = file.key(task.deviceMac)
            val ledgerPath = evidence.ledgerAudioPath(ledgerKey)
            // A path on the file record takes precedence over the ledger path; the ledger path
            // still decides whether the file counts as recorded.
            val localPath = file.localAudioPath ?: ledgerPath
            val localFile = localPath?.let { File(it) }
            val exists = localFile?.exists() == true
            // A missing file reads as zero bytes rather than failing.
            val localBytes = localFile?.takeIf(File::exists)?.length() ?: 0L
            val acceptedLoss = localPath?.let { path ->
                evidence.verifiedPlayableLoss(task, file, path)
            }
            ImportTaskReconciler.judgeFile(
                ImportTaskReconciler.FileEvidence(
                    ledgerKey = ledgerKey,
                    recorded = ledgerPath != null,
                    localAudioPath = localPath,
                    localAudioExists = exists,
                    localAudioBytes = localBytes,
                    authoritativeSizeBytes = file.authoritativeSizeBytes,
                    durationEstimateBytes = durationEstimateBytes(file.durationSec),
                    existsOnDevice = deviceKeys.contains(ledgerKey),
                    acceptedLoss = acceptedLoss,
                )
            )
        }
        // Cancellation is checked before anything is persisted, so a cancelled reconcile writes no
        // file outcomes.
        currentCoroutineContext().ensureActive()
        // Admission is checked again after the slow per-file work; a session that changed
        // meanwhile must not have its outcomes persisted.
        if (requiresCardWifiExitProof(task) && !automaticResumeAdmission()) {
            return ImportTaskReconciler.Outcome.Blocked(
                "Card control session changed during exit verification"
            )
        }
        persistFileOutcomes(task, evidenceById, identity)
        return ImportTaskReconciler.judgeTask(
            ImportTaskReconciler.TaskInput(
                trigger = trigger,
                expectedDeviceMac = task.deviceMac,
                connectedDeviceMac = connected,
                oldTransportExited = true,
                files = evidenceById,
            )
        )
    }

    companion object {
        /**
         * Assumes 32,000 bits per second: 60 seconds gives 60 × 32,000 / 8 = 240,000 bytes.
         * Widening to Long first keeps the product from overflowing Int.
         */
        internal fun durationEstimateBytes(durationSec: Int): Long =
            durationSec.toLong() * 32_000L / 8L

        /**
         * Any Throwable from the block is swallowed, so logging can never abort the caller.
         */
        private inline fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (_: Throwable) { }
        }
    }
}
