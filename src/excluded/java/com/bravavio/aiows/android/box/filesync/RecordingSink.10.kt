package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File
import java.nio.file.Files

/**
 * Owns commit of a downloaded part file into its final recording path; promotePart and
 * rollbackFinal are injected so the rename and its undo can be replaced.
 */
class RecordingSink(
    private val ledger: ImportedRecordingLedger,
    private val identityGate: ImportTaskIdentityGate,
    private val promotePart: (File, File) -> Boolean = DEFAULT_PROMOTE,
    private val rollbackFinal: (File, File) -> Boolean,
) {

    inner class Session(
        private val request: RecordingSinkRequest,
        private val partFile: File,
        private val resumeMetadataFile: File?,
        private var finalFile: File,
        private var receivedViaWifi: Boolean,
    ) {
        private var authoritativeSizeBytes: Long? = null
        private var committedFinal = false
        private var pendingFinalSourceVerification = false
        private var durableOffsetBytes = 0L
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null

        suspend fun commit(
            authoritativeSizeBytes: Long,
            acceptedLoss: Mr20PlayableLossAcceptance? = null,
        ): RecordingCommitResult {
            if (!identityCurrent()) {
                return RecordingCommitResult.Rejected("stale import identity")
            }
            if (pendingFinalSourceVerification) {
                return RecordingCommitResult.Rejected("legacy final source verification pending")
            }
            // With an accepted loss, the local file holds only receivedBytes; e.g. declared 1000
            // with 940 received means the part must be 940 bytes.
            val expectedLocalSize = acceptedLoss?.receivedBytes ?: authoritativeSizeBytes
            // A loss proof is honoured only if valid, bound to the same declared size and to the
            // exact part bytes by SHA-256; devices other than MR20 need an end-marker completion.
            if (acceptedLoss != null &&
                (!acceptedLoss.valid ||
                    (request.identity.deviceType != DeviceType.MR20 && !acceptedLoss.isEndMarkerCompletion) ||
                    acceptedLoss.declaredBytes != authoritativeSizeBytes ||
                    com.bravavio.aiows.android.box.filesync.sha256Hex(partFile) != acceptedLoss.sha256)
            ) {
                return RecordingCommitResult.Rejected("accepted loss proof mismatch")
            }
            acceptedLossForMetadata = acceptedLoss
            // A zero or negative size is allowed only for an end-marker completion.
            if ((authoritativeSizeBytes <= 0L && acceptedLoss?.isEndMarkerCompletion != true) ||
                partFile.length() != expectedLocalSize
            ) {
                return RecordingCommitResult.Failed("size mismatch actual=${partFile.length()} authoritative=$authoritativeSizeBytes")
            }
            // A resumed session must commit with the same authoritative size it started with.
            this.authoritativeSizeBytes?.let { previous ->
                if (previous != authoritativeSizeBytes) {
                    return RecordingCommitResult.Failed("resume authoritative size changed")
                }
            }
            // The resume checkpoint is written before touching the final path so an interrupted
            // commit can be recovered.
            if (!checkpointForRecovery()) {
                return RecordingCommitResult.Failed("resume checkpoint failed before commit")
            }
            if (Files.isSymbolicLink(finalFile.toPath()) ||
                finalFile.exists() && !finalFile.isFile
            ) {
                return RecordingCommitResult.Failed("unsafe committed recording target")
            }
            // A different recording already holds the final name: commit under a hash-derived name instead.
            if (acceptedLoss?.isEndMarkerCompletion == true &&
                partFile != finalFile &&
                finalFile.exists() &&
                (finalFile.length() != expectedLocalSize || !sameSha256(partFile, finalFile))
            ) {
                finalFile = receivedFinal(finalFile, acceptedLoss.sha256)
            }
            // Repeated because the final path may have been swapped to the hash-derived name
            // above.
            if (Files.isSymbolicLink(finalFile.toPath()) ||
                finalFile.exists() && !finalFile.isFile
            ) {
                return RecordingCommitResult.Failed("unsafe committed recording target")
            }
            // An existing final of identical size and hash is reused as an idempotent commit
            // instead of being renamed over.
            val finalExisted = finalFile.exists()
            if (finalExisted) {
                if (finalFile.length() != expectedLocalSize) {
                    return RecordingCommitResult.Failed("conflicting committed recording")
                }
                if (partFile != finalFile && !sameSha256(partFile, finalFile)) {
                    return RecordingCommitResult.Failed("conflicting committed recording hash")
                }
            }
            // Identity is checked again right before the rename because the earlier hash work can
            // be slow.
            if (!identityCurrent()) {
                return RecordingCommitResult.Rejected("stale import identity before promote")
            }
            if (!finalExisted) {
                if (!promotePart(partFile, finalFile)) {
                    return RecordingCommitResult.Failed("atomic rename failed")
                }
            }
            if (resumeMetadataFile != null) {
                val committedMetadata = ResumeMetadata.from(
                    request,
                    expectedLocalSize,
                    expectedLocalSize,
                    authoritativeSizeBytes,
                    sha256Hex(finalFile),
                    true,
                    acceptedLoss,
                    receivedViaWifi,
                )
                // If committed metadata cannot be written, a freshly promoted final is moved back
                // so metadata never trails the file state.
                if (!committedMetadata.write(resumeMetadataFile)) {
                    if (!finalExisted) {
                        rollbackPromotedFinal()
                    }
                    return RecordingCommitResult.Failed("committed resume metadata write failed")
                }
                committedFinal = true
                durableOffsetBytes = expectedLocalSize
            }
            // Identity may have changed during the metadata write; the commit is undone and
            // partial metadata restored before the ledger sees it.
            if (!identityCurrent()) {
                // When the final was already there before this commit, nothing was promoted, so
                // there is nothing to undo and the result counts as rolled back.
                val finalRolledBack = finalExisted || rollbackPromotedFinal()
                if (!finalExisted) {
                    restorePartialMetadata(authoritativeSizeBytes, acceptedLoss)
                }
                return RecordingCommitResult.Rejected("stale import identity before ledger; finalRollback=$finalRolledBack")
            }
            val recording = ImportedRecording(
                device = DeviceRef(request.identity.deviceMac, request.identity.deviceType),
                deviceDir = request.deviceDir,
                sourceFileName = request.sourceFileName,
                recordingId = request.recordingId,
                recordedAtMs = request.recordedAtMs,
                durationSec = request.durationSec,
                sizeBytes = authoritativeSizeBytes,
                localPath = finalFile.canonicalPath,
                mimeType = request.mimeType,
                completionProof = acceptedLoss,
            )
            return try {
                ledger.record(ImportedRecordingEvent(request.identity, recording))
                // The part is only a duplicate copy when the final already existed, so it is
                // removed after the ledger accepts the record.
                if (finalExisted && partFile != finalFile) {
                    runCatching { partFile.delete() }
                }
                RecordingCommitResult.Success(ImportedRecordingEvent(request.identity, recording))
            } catch (error: Exception) {
                // Same rollback rule as the identity check above: only a final this call promoted
                // is moved back to the part path.
                val finalRolledBack = finalExisted || rollbackPromotedFinal()
                if (!finalExisted) {
                    restorePartialMetadata(authoritativeSizeBytes, acceptedLoss)
                }
                RecordingCommitResult.Failed("ledger write failed: ${error.message}; finalRollback=$finalRolledBack")
            }
        }

        private suspend fun identityCurrent(): Boolean = identityGate.isCurrent(request.identity)

        private fun rollbackPromotedFinal(): Boolean {
            // Rolls back only when the part is gone and the final is present, so a final that the
            // part never became is never overwritten or moved.
            return !partFile.exists() &&
                finalFile.exists() &&
                rollbackFinal(finalFile, partFile)
        }

        private fun restorePartialMetadata(
            authoritativeSizeBytes: Long,
            acceptedLoss: Mr20PlayableLossAcceptance? = null,
        ) {
            val metadataFile = resumeMetadataFile ?: return
            // Partial metadata is only rewritten when the part file is back in place.
            if (!partFile.isFile) return
            committedFinal = false
            ResumeMetadata.from(
                request,
                acceptedLoss?.receivedBytes ?: authoritativeSizeBytes,
                acceptedLoss?.let { 0L } ?: authoritativeSizeBytes,
                authoritativeSizeBytes,
                sha256Hex(partFile),
                false,
                acceptedLoss,
                receivedViaWifi,
            ).write(metadataFile)
        }
    }

}
