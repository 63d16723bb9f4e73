package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.security.MessageDigest

internal class RecordingSink(
    private val identityGate: ImportTaskIdentityGate,
    private val appendBytes: (File, ByteArray) -> Boolean = DEFAULT_APPEND,
) {
    inner class Session internal constructor(
        private val request: RecordingSinkRequest,
        val partFile: File,
        var finalFile: File,
        private val resumeMetadataFile: File? = null,
        private var authoritativeSizeBytes: Long? = null,
        private val prefixDigest: MessageDigest? = null,
        private var committedFinal: Boolean = false,
        private var pendingFinalSourceVerification: Boolean = false,
        private var durableOffsetBytes: Long = 0L,
        private var trustedOffsetBytes: Long = 0L,
        private val checkpointIntervalBytes: Long = 4096L,
        private var trustTcpAfterCheckpoint: Boolean = false,
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null,
        private var receivedViaWifi: Boolean = trustTcpAfterCheckpoint,
    ) {
        suspend fun append(bytes: ByteArray): Boolean {
            if (!identityGate.isCurrent(request.identity)) return false
            // Empty chunks succeed without touching the file or digest, even after the final file
            // has been committed.
            if (bytes.isEmpty()) return true
            if (committedFinal || !appendBytes(partFile, bytes)) return false
            prefixDigest?.update(bytes)
            // A checkpoint is attempted once at least checkpointIntervalBytes have accumulated
            // since the last durable offset; with the default 4096, a 10,000-byte append after
            // offset 0 triggers one checkpoint.
            return if (resumeMetadataFile != null &&
                partFile.length() - durableOffsetBytes >= checkpointIntervalBytes
            ) {
                checkpointForRecovery()
            } else {
                true
            }
        }

        // Both deletions are attempted even if the first one fails.
        fun discardUncommitted(): Boolean =
            !committedFinal && partFile != finalFile &&
                ((!partFile.exists() || partFile.delete()) and
                    (resumeMetadataFile == null || !resumeMetadataFile.exists() || resumeMetadataFile.delete()))

        fun checkpointForRecovery(): Boolean {
            val metadata = resumeMetadataFile ?: return true
            val authoritative = authoritativeSizeBytes ?: return false
            val digest = prefixDigest ?: return false
            if (committedFinal) return true
            val offset = partFile.length()
            // A file shorter than the last durable offset means data was lost or truncated
            // externally, and checkpointing it would record a regressed offset.
            if (offset < durableOffsetBytes) return false
            if (!syncFile(partFile)) return false
            // Without TCP trust, the trusted offset stays where it was, so bytes received since
            // then remain candidates that can be rolled back.
            val trusted = if (trustTcpAfterCheckpoint) offset else trustedOffsetBytes
            if (!ResumeMetadata.from(
                    request, offset, trusted, authoritative, digest.snapshotHex(), false,
                    acceptedLossForMetadata, receivedViaWifi,
                ).write(metadata)
            ) {
                return false
            }
            // Offsets are updated only after fsync and the metadata write both succeed, so a
            // failed checkpoint is retried by the next append.
            durableOffsetBytes = offset
            trustedOffsetBytes = trusted
            return true
        }

        internal suspend fun enableVerifiedTcpCheckpointing(): Boolean {
            if (!identityGate.isCurrent(request.identity)) return false
            trustTcpAfterCheckpoint = true
            receivedViaWifi = true
            return checkpointForRecovery()
        }

        internal suspend fun confirmFinalSourceVerification(): Boolean {
            if (!pendingFinalSourceVerification) return true
            if (!identityCurrent() || !committedFinal || partFile != finalFile) return false
            val metadataFile = resumeMetadataFile ?: return false
            val metadata = runCatching { ResumeMetadata.read(metadataFile) }.getOrNull() ?: return false
            // Every field must match the live session and the file must hash to the stored prefix
            // before the verified revision is written.
            if (!metadata.matches(request) ||
                !metadata.committedFinal ||
                metadata.offsetBytes != partFile.length() ||
                metadata.authoritativeSizeBytes != authoritativeSizeBytes ||
                metadata.trustedOffsetBytes != trustedOffsetBytes ||
                sha256(partFile, metadata.offsetBytes) != metadata.prefixSha256
            ) {
                return false
            }
            // Re-check the task identity right before the verified revision is persisted.
            if (!identityCurrent()) return false
            // The pending flag clears only when the revision-1 metadata write succeeds, so a
            // failed write leaves verification outstanding for a retry.
            return metadata.copy(revision = 1).write(metadataFile).also { written ->
                if (written) pendingFinalSourceVerification = false
            }
        }

        suspend fun promoteBleCandidate(expectedCandidateBytes: Long): Boolean {
            val metadataFile = resumeMetadataFile ?: return false
            val authoritative = authoritativeSizeBytes ?: return false
            val digest = prefixDigest ?: return false
            if (!identityCurrent() || committedFinal) return false
            // Only bytes already checkpointed can be promoted: the candidate must equal the
            // durable offset and the current file length, so no unsynced tail becomes trusted.
            if (expectedCandidateBytes != durableOffsetBytes ||
                partFile.length() != expectedCandidateBytes
            ) {
                return false
            }
            val previous = runCatching { ResumeMetadata.read(metadataFile) }.getOrNull() ?: return false
            // The stored metadata must describe exactly this uncommitted state; any drift from a
            // concurrent writer or an earlier crash aborts the promotion.
            if (!previous.matches(request) ||
                previous.offsetBytes != expectedCandidateBytes ||
                previous.trustedOffsetBytes != trustedOffsetBytes ||
                previous.committedFinal
            ) {
                return false
            }
            return ResumeMetadata.from(
                request, expectedCandidateBytes, expectedCandidateBytes,
                authoritative, digest.snapshotHex(), false, null, receivedViaWifi,
            ).write(metadataFile).also { updated ->
                if (updated) {
                    // The trusted offset advances only after the new metadata is on disk.
                    trustedOffsetBytes = expectedCandidateBytes
                }
            }
        }

        suspend fun rollbackBleCandidateToTrusted(): RecordingResumePoint? {
            val metadataFile = resumeMetadataFile ?: return null
            val authoritative = authoritativeSizeBytes ?: return null
            if (!identityCurrent() || committedFinal ||
                trustedOffsetBytes > partFile.length() ||
                !truncateAndSync(partFile, trustedOffsetBytes)
            ) {
                return null
            }
            // The prefix hash is recomputed from the truncated file because the running digest
            // still covers the rolled-back candidate bytes.
            val digest = sha256(partFile, trustedOffsetBytes)
            val metadata = ResumeMetadata.from(
                request, trustedOffsetBytes, trustedOffsetBytes, authoritative, digest,
                false, null, receivedViaWifi,
            )
            // In-memory offsets move back only after the metadata write succeeds; on failure the
            // session keeps its old durable offset.
            return metadata.write(metadataFile).takeIf { it }?.let {
                durableOffsetBytes = trustedOffsetBytes
                RecordingResumePoint(
                    trustedOffsetBytes, authoritative, trustedOffsetBytes, false,
                    receivedViaWifi = receivedViaWifi,
                )
            }
        }

        suspend fun retireShortReadPrefix(): RecordingResumePoint? {
            val metadataFile = resumeMetadataFile ?: return null
            val authoritative = authoritativeSizeBytes ?: return null
            if (!identityCurrent() || committedFinal) return null
            // The digest is taken over zero bytes of the part file, so it is the hash of empty
            // input, written before the truncation so that metadata never records more than the
            // file is allowed to keep.
            val emptyDigest = sha256(partFile, 0L)
            return if (ResumeMetadata.from(
                    request, 0, 0, authoritative, emptyDigest, false,
                ).write(metadataFile) && truncateAndSync(partFile, 0L)
            ) {
                durableOffsetBytes = 0L
                trustedOffsetBytes = 0L
                RecordingResumePoint(0L, authoritative, 0L, false)
            } else {
                null
            }
        }
    }
}
