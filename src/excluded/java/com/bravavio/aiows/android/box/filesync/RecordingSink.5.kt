package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale

/**
 * Resumable sink returns a hard-gated append session for a new or verified partial receive.
 */
internal class RecordingSink(
    private val rootDir: File,
    private val identityGate: ImportTaskIdentityGate
) {
    suspend fun beginResumable(
        request: RecordingSinkRequest,
        authoritativeSizeBytes: Long,
        resumePoint: RecordingResumePoint?,
        checkpointIntervalBytes: Long,
        trustTcpAfterCheckpoint: Boolean,
        receiveAgainFromCommittedFinal: Boolean
    ): Session? {
        // Returns null, not a session, when the task identity is no longer current, the size is
        // negative or the checkpoint interval is not positive.
        if (!identityGate.isCurrent(request.identity) || authoritativeSizeBytes < 0L || checkpointIntervalBytes <= 0L) {
            return null
        }
        val paths = resumablePaths(request)
        if (!paths.parent.exists() && !paths.parent.mkdirs()) return null
        // Receiving again over a committed final works on a copy of its committed prefix. If that
        // copy fails, no session is started.
        val activePoint = if (receiveAgainFromCommittedFinal && resumePoint != null && resumePoint.committedFinal) {
            copyCommittedPrefixForCurrentReceive(request, resumePoint) ?: return null
        } else {
            resumePoint
        }
        val candidateAlreadyFinal = activePoint?.committedFinal == true
        val requiresFinalSourceVerification = activePoint?.requiresFinalSourceVerification == true
        val promotedFile = if (candidateAlreadyFinal) {
            // A committed final is only resumed when the stored metadata can be read and still
            // matches this request. Any read failure is treated as a mismatch.
            val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull() ?: return null
            if (!metadata.matches(request)) return null
            resolveCommittedSource(paths, metadata) ?: return null
        } else {
            paths.finalFile
        }
        // A committed final continues on its resolved source instead of the part file.
        val candidate = if (candidateAlreadyFinal) promotedFile else paths.partFile
        val initialBytes = activePoint?.offsetBytes ?: 0L
        val lastVerified = activePoint?.trustedOffsetBytes ?: 0L
        // A committed final recorded for a different total size cannot be continued toward this
        // size.
        if (activePoint != null && activePoint.committedFinal &&
            activePoint.authoritativeSizeBytes != authoritativeSizeBytes
        ) return null
        // The trusted prefix can never extend past the bytes already received.
        if (lastVerified < 0L || lastVerified > initialBytes) return null
        // A fresh receive starts from an empty part file.
        if (activePoint == null && runCatching { FileOutputStream(candidate, false).use { } }.isFailure) return null
        // The file on disk must hold exactly the recorded offset. Bytes beyond it would not be
        // covered by the hash, and missing bytes would break it.
        if (!candidate.isFile || candidate.length() != initialBytes) return null
        val digest = MessageDigest.getInstance("SHA-256")
        // Rebuilds the running digest over the bytes already present, so the final hash covers the
        // whole file and not just the new tail.
        if (initialBytes > 0L) updateDigest(digest, candidate, initialBytes)
        val acceptedLoss = activePoint?.acceptedLoss
        if (acceptedLoss != null) {
            // Accepted loss only applies to a committed final whose received bytes still hash to the recorded value.
            if (!candidateAlreadyFinal || !acceptedLoss.valid || acceptedLoss.declaredBytes != authoritativeSizeBytes ||
                acceptedLoss.receivedBytes != initialBytes
            ) return null
            // The recorded loss hash is compared against the prefix actually on disk, so a changed
            // file cannot inherit the accepted loss.
            if (acceptedLoss.sha256 != digest.snapshotHex()) return null
        }
        val initialMetadata = ResumeMetadata.from(
            request, initialBytes, lastVerified, authoritativeSizeBytes, digest.snapshotHex(),
            candidateAlreadyFinal, acceptedLoss, trustTcpAfterCheckpoint
        )
        // While the final source still needs verification, the accepted loss is kept in the
        // session but not persisted. A restart then cannot reuse it unverified.
        val storedMetadata = if (requiresFinalSourceVerification) {
            initialMetadata.copy(acceptedLoss = null)
        } else {
            initialMetadata
        }
        if (!storedMetadata.write(paths.metadata)) return null
        // TCP trust after a checkpoint starts enabled only when every received byte is already
        // verified (initialBytes == lastVerified).
        return Session(
            request, candidate, promotedFile, paths.metadata, authoritativeSizeBytes, digest,
            candidateAlreadyFinal, requiresFinalSourceVerification,
            initialBytes, lastVerified, checkpointIntervalBytes, trustTcpAfterCheckpoint && initialBytes == lastVerified,
            acceptedLoss, trustTcpAfterCheckpoint
        )
    }

    private fun recordingDirectory(request: RecordingSinkRequest): File {
        // Only letters and digits of the MAC are kept, so "AA:BB:CC" becomes "aabbcc".
        val mac = request.identity.deviceMac.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
        val deviceType = request.identity.deviceType.name.lowercase(Locale.ROOT)
        return File(rootDir, "account-${request.identity.accountEpoch}/$deviceType/$mac/${stableSegment(request.deviceDir)}")
    }

    private fun resumablePaths(request: RecordingSinkRequest): ResumablePaths {
        val parent = recordingDirectory(request)
        val recordingSegment = stableSegment(request.recordingId)
        val taskSegment = stableSegment(request.identity.taskId)
        return ResumablePaths(
            parent,
            File(parent, "$recordingSegment.$taskSegment.resume.part"),
            File(parent, "$recordingSegment.mp3"),
            File(parent, "$recordingSegment.$taskSegment.resume.properties")
        )
    }

    private fun rollbackUnverifiedPrefix(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
        durableBeforeTruncate: Boolean = false
    ): RecordingBleResumePreparation {
        val paths = resumablePaths(request)
        // Rollback requires the part file to still end exactly at the recorded offset, otherwise
        // the cut point would be wrong.
        if (!paths.partFile.isFile || paths.partFile.length() != point.offsetBytes) {
            return RecordingBleResumePreparation.Rejected("resume candidate bytes missing")
        }
        // Both offsets drop to the trusted one. For example, offset 5000 with trusted 4096 becomes
        // 4096 and 4096.
        val rolledBack = point.copy(offsetBytes = point.trustedOffsetBytes, trustedOffsetBytes = point.trustedOffsetBytes)

        // The hash is taken over the rolled-back length, for example the first 4096 bytes.
        fun metadata(): ResumeMetadata = ResumeMetadata.from(
            request, rolledBack.offsetBytes, rolledBack.trustedOffsetBytes, rolledBack.authoritativeSizeBytes,
            sha256(paths.partFile, rolledBack.offsetBytes), false,
            receivedViaWifi = point.receivedViaWifi
        )

        // The rolled-back metadata is stored either before or after the cut, as the caller requests.
        if (durableBeforeTruncate && !metadata().write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback metadata failed")
        }
        if (!truncateAndSync(paths.partFile, point.trustedOffsetBytes)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback failed")
        }
        if (!durableBeforeTruncate && !metadata().write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback metadata failed")
        }
        return RecordingBleResumePreparation.Direct(rolledBack)
    }

    private fun readRange(file: File, offset: Long, length: Long): ByteArray? = runCatching {
        // A single ByteArray is Int-indexed, so one read is capped at Int.MAX_VALUE bytes.
        require(offset >= 0L && length > 0L && length <= Int.MAX_VALUE)
        ByteArray(length.toInt()).also { buffer ->
            RandomAccessFile(file, "r").use { random -> random.seek(offset); random.readFully(buffer) }
        }
    }.getOrNull()

    private fun stableSegment(raw: String): String {
        val base = raw.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9._-]"), "_")
            .trim('_')
            .take(40)
            .ifBlank { "item" }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Six digest bytes give a 12-character hex suffix. Raw names that sanitize to the same
        // base, such as "A/B" and "a_b", therefore still get distinct segments.
        val suffix = digest.take(6).joinToString("") { "%02x".format(it) }
        return "$base-$suffix"
    }

    private fun sameSha256(first: File, second: File): Boolean =
        sha256(first).contentEquals(sha256(second))

    private fun sha256(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    private fun sha256(file: File, limit: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        updateDigest(digest, file, limit)
        return digest.digest().toHex()
    }

    private fun sha256Hex(file: File): String =
        sha256(file).toHex()

    private fun updateDigest(digest: MessageDigest, file: File, sizeBytes: Long) {
        var remaining = sizeBytes
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (remaining > 0) {
                // Each read is capped at the remaining count, so the digest never takes in bytes
                // past sizeBytes.
                val read = input.read(buffer, 0, minOf(DEFAULT_BUFFER_SIZE.toLong(), remaining).toInt())
                // A file shorter than sizeBytes throws rather than producing a hash of fewer
                // bytes.
                if (read <= 0) error("file shorter than resume metadata")
                digest.update(buffer, 0, read)
                remaining -= read
            }
        }
    }

    // Hashes a clone so the running digest can keep accepting bytes.
    private fun MessageDigest.snapshotHex(): String =
        runCatching { (clone() as MessageDigest).digest().toHex() }
            .getOrElse { throw IllegalStateException("SHA-256 provider is not cloneable") }

    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
