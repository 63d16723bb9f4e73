/*
 * Records each imported recording by committing it against the task in the import repository
 * snapshot, then queues deletion of the device original. An MR20 reimport selection that matches a
 * pending reuse ends the call early. Otherwise the committer writes proof through
 * CommittedProofRecorder, marks explicit reimports received and enqueues source deletion when the
 * proof carries a local grant.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import java.io.File
import java.util.concurrent.CancellationException

internal class RecordingSinkLedger(
    private val coordinator: FileSyncCoordinator
) : ImportedRecordingLedger {

    override suspend fun record(recording: ImportedRecording) {
        // This overload fails on every call, so only events that carry an import identity are
        // recorded.
        error("import identity required")
    }

    override suspend fun record(event: ImportedRecordingEvent) {
        val envelope = coordinator.importTaskRepository.snapshot()
        val task = envelope?.task
        // Throws IllegalStateException when there is no task or the event is not the same attempt
        // as the snapshot's task under its account epoch, so a stale event commits nothing.
        check(
            task != null &&
                event.identity.sameAttempt(ImportTaskIdentity.of(envelope.accountEpoch, task))
        )
        val ownerFingerprint = coordinator.currentOwnerFingerprint()
        val scopedReimportId = Mr20ReimportSelections.selectionId(
            task,
            event.recording.deviceFileKey()
        )
        // The reuse lookup runs only for an MR20 task that has a reimport selection id for this
        // file and a known owner fingerprint; a missing duration is passed as 0.
        if (
            scopedReimportId != null &&
            task.deviceType == DeviceType.MR20 &&
            ownerFingerprint != null
        ) {
            val pending = Mr20PendingReimportReuse.find(
                context = coordinator.context,
                owner = ownerFingerprint,
                mac = event.recording.sourceDevice.mac,
                key = event.recording.deviceFileKey(),
                sizeBytes = event.recording.authoritativeSizeBytes,
                durationSec = event.recording.durationSec ?: 0,
                receivedFile = File(event.recording.localPath)
            )
            // A found pending reuse returns before any commit, received mark or deletion enqueue.
            if (pending != null) {
                return
            }
        }
        val durationMs = RecordingContentInspector.durationMs(event.recording.localPath)
        val committedProof = coordinator.deletionCoordinator.importCommitter.commit(
            event = event,
            controlledRoot = FileSyncCoordinator.importRecordingsDir(coordinator.context),
            localDeletionGrant = coordinator.deletionCoordinator.localGrant(event.identity),
            prepareProof = { proof ->
                if (scopedReimportId == null || task.deviceType != DeviceType.MR20) {
                    proof
                } else {
                    // For an MR20 selection, the proof gains the explicit reimport request id for
                    // this file and the task's local-only flag; every other proof passes through
                    // unchanged.
                    proof.copy(
                        explicitReimportRequestId = Mr20ExplicitReimports.requestForSelection(
                            context = coordinator.context,
                            ownerFingerprint = proof.ownerFingerprint,
                            task = task,
                            deviceFileKey = proof.target.deviceFileKey
                        ),
                        receivedLocalOnly = task.localOnly
                    )
                }
            },
            writeLedger = CommittedProofRecorder(coordinator, task, durationMs, event)::record
        )
        // Requires a committed proof with a request id for an MR20 selection; a null commit result
        // also skips the deletion step below.
        if (
            committedProof != null &&
            committedProof.explicitReimportRequestId != null &&
            scopedReimportId != null &&
            task.deviceType == DeviceType.MR20
        ) {
            Mr20ExplicitReimports.received(coordinator.context, committedProof, task)
        }
        try {
            if (committedProof?.localDeletionGrant != null) {
                val deleteAuthorized =
                    coordinator.deletionCoordinator.enqueueAfterImport(
                        identity = event.identity,
                        deviceFile = DeviceFileSyncManager.DeviceFile(
                            dir = event.recording.deviceDir,
                            fileName = event.recording.sourceFileName,
                            duration = event.recording.durationSec ?: 0,
                            catalogSizeBytes = event.recording.authoritativeSizeBytes
                        ),
                        proofId = committedProof.id
                    )
                // When deletion after import is not authorised, the device original is recorded as
                // retained.
                if (!deleteAuthorized) {
                    coordinator.deletionCoordinator.automaticOriginalRetained(event.identity)
                }
            }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown before the generic handler so that it does not become a
            // logged enqueue failure.
            throw throwable
        } catch (e: Exception) {
            // Any other enqueue failure is logged and, if the proof had a deletion grant, the
            // original is recorded as retained instead of the error propagating.
            Log.w("FileSyncCoordinator", "Bond本轮删源意图未保存，保留设备原文件")
            if (committedProof?.localDeletionGrant != null) {
                coordinator.deletionCoordinator.automaticOriginalRetained(event.identity)
            }
        }
    }
}
