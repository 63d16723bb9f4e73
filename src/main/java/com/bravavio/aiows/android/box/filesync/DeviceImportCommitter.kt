/*
 * Commits one imported recording. It first rejects events whose device, account generation or
 * source-catalog fact no longer match. When needed, it builds a deletion proof from the local
 * copy's length and hash, then lets the caller enrich that proof within fixed limits. Finally it
 * runs the ledger write and the proof save in one Room transaction, guarded by account checks
 * before and after.
 */
package com.bravavio.aiows.android.box.filesync

import androidx.room.withTransaction

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.io.File
import java.util.UUID

class DeviceImportCommitter(
    private val database: HeraLedgerDatabase,
    private val account: () -> DeviceDeletionAccount?,
) {
    suspend fun commit(
        event: ImportedRecordingEvent,
        controlledRoot: File,
        localDeletionGrant: LocalAutomaticDeletionGrant? = null,
        prepareProof: (DeviceImportProof) -> DeviceImportProof = { proof -> proof },
        writeLedger: suspend (String) -> Unit,
    ): DeviceImportProof? {
        // The owner is read once here, and the transaction below compares later reads against it
        // with equality.
        val owner = account() ?: throw IllegalArgumentException("import account unavailable")
        // Reject events for another device or from an older account generation.
        if (!event.hasMatchingDevice() || owner.generation != event.identity.accountEpoch) {
            throw IllegalStateException("stale import event")
        }
        val recording = event.recording
        val acceptedLoss = recording.acceptedLoss
        // The let yields null when there is no accepted loss or no source fact, so this only
        // throws when a fact exists and fails any one of the four checks.
        if (acceptedLoss?.currentSourceFact?.let { it.valid &&
                it.taskId == event.identity.taskId &&
                it.accountEpoch == event.identity.accountEpoch &&
                it.fileKey == recording.deviceFileKey()
            } == false) {
            throw IllegalStateException("stale source catalog witness")
        }
        val requiresProof = recording.authoritativeSizeBytes > 0L ||
            acceptedLoss?.isEndMarkerCompletion == true
        val duration = recording.durationSec
        // A proof is built only when a size or end-marker completion exists and a duration is
        // known, otherwise the commit goes ahead without one.
        val proof = if (requiresProof && duration != null) {
            // Example for an MR20 target: with no accepted loss and 4096 authoritative bytes, the
            // deletion size is 4096. A loss that is not an end-marker completion also uses 4096. A
            // non-MR20 target gets a null size.
            val durationMs = duration.toLong()
            // Only MR20 targets carry a deletion source size; end-marker completions take it from the accepted loss.
            val target = DeviceDeletionTarget(
                recording.sourceDevice.type, recording.sourceDevice.mac, recording.deviceFileKey(),
                recording.deviceDir, recording.sourceFileName,
                durationMs,
                (acceptedLoss?.takeIf { it.isEndMarkerCompletion }
                    ?.deletionSourceSize()
                    ?: recording.authoritativeSizeBytes
                        .takeUnless { acceptedLoss?.isEndMarkerCompletion == true })
                    .takeIf { recording.sourceDevice.type == DeviceType.MR20 },
                acceptedLoss?.isEndMarkerCompletion == true && acceptedLoss.deletionSourceSize() == 0L,
            )
            val copy = File(recording.localPath)
            // Example: with 5000 authoritative bytes and an accepted loss that received 4200, the
            // file must be exactly 4200 bytes long.
            if (!copy.isFile || copy.length() !=
                (acceptedLoss?.receivedBytes ?: recording.authoritativeSizeBytes)
            ) {
                throw IllegalStateException("import bytes incomplete")
            }
            // The proof pins the copy's canonical path and SHA-256. The proof is then self-checked
            // against the owner, the target and the controlled root before it is used.
            DeviceImportProof(
                proofId = UUID.randomUUID().toString(),
                ownerFingerprint = owner.ownerFingerprint,
                target = target,
                copyBytes = acceptedLoss?.receivedBytes ?: recording.authoritativeSizeBytes,
                authoritativeSizeBytes = recording.authoritativeSizeBytes,
                copyCanonicalPath = copy.canonicalPath,
                copyHash = copy.sha256Hex(),
                createdAtEpochMs = System.currentTimeMillis(),
                localDeletionGrant = localDeletionGrant,
                acceptedLoss = acceptedLoss,
            ).also { candidate ->
                if (!candidate.verifies(owner.ownerFingerprint, target, controlledRoot)) {
                    throw IllegalStateException("import copy verification failed")
                }
            }
        } else {
            null
        }
        val storedProof = proof?.let { candidate ->
            val enrichedProof = prepareProof(candidate)
            // The preparation step may only change explicitReimportRequestId and
            // receivedLocalOnly; any other rewrite of the original source/copy/deletion
            // fields fails before commit.
            val enrichedBase = enrichedProof.copy(
                explicitReimportRequestId = candidate.explicitReimportRequestId,
                receivedLocalOnly = candidate.receivedLocalOnly,
            )
            // Restoring the two permitted fields and comparing with data-class equality proves
            // that no other field was changed.
            check(enrichedProof.isValid() && enrichedBase == candidate) {
                "receive enrichment cannot rewrite original provenance"
            }
            enrichedProof
        }

        // Any exception thrown inside withTransaction rolls back both the ledger write and the
        // proof save.
        database.withTransaction {
            if (account() != owner) throw IllegalStateException("account changed before import commit")
            writeLedger(owner.ownerFingerprint)
            // The proof is saved in the same transaction as the ledger write.
            storedProof?.let { candidate ->
                RoomDeviceDeletionPersistence(database).saveProof(candidate)
            }
            if (account() != owner) throw IllegalStateException("account changed during import commit")
        }
        // Null means no proof was required, but the ledger was still written.
        return storedProof
    }
}
