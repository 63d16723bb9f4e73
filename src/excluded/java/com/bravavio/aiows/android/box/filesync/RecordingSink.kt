package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

internal class RecordingSink(
    private val rootDir: File,
    private val ledger: ImportedRecordingLedger,
    private val identityGate: ImportTaskIdentityGate,
    private val appendBytes: (File, ByteArray) -> Boolean = DEFAULT_APPEND,
    private val promotePart: (File, File) -> Boolean = DEFAULT_PROMOTE,
    private val rollbackFinal: (File, File) -> Boolean = DEFAULT_PROMOTE,
    private val truncateBytes: (File, Long) -> Boolean = DEFAULT_TRUNCATE,
) {
    internal val controlledAudioRoot: File get() = rootDir
    private companion object {
        const val RESUME_SCHEMA = 2
        const val MR20_TAIL_BOUNDARY_VERSION = 1
        const val CHECKPOINT_INTERVAL_BYTES = 4096L
        val DEFAULT_APPEND: (File, ByteArray) -> Boolean = { file, bytes ->
            runCatching { FileOutputStream(file, true).use { it.write(bytes) }; true }.getOrDefault(false)
        }
        val DEFAULT_PROMOTE: (File, File) -> Boolean = { part, target -> part.renameTo(target) }
        val DEFAULT_TRUNCATE: (File, Long) -> Boolean = { file, length ->
            runCatching { RandomAccessFile(file, "rw").use { it.setLength(length); it.fd.sync() }; true }
                .getOrDefault(false)
        }
    }

    fun discardUnfinishedTask(identity: ImportTaskIdentity, task: ImportTask): Boolean {
        // Only the task attempt that matches this identity may delete files. A stale identity
        // deletes nothing.
        if (!identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))) return false
        return task.files.all { file ->
            if (file.state == ImportFileState.DONE || file.localAudioPath != null) return@all true
            val paths = resumablePaths(RecordingSinkRequest(
                identity = identity,
                typeDir = file.dir,
                fileName = file.name,
                recordingId = file.recordingId,
                expectedRecordingEpochMs = file.recordingEpochMs,
                expectedDurationSec = file.durationSec,
            ))
            // If a final file already exists, its leftovers are not cleaned up here.
            if (paths.finalFile.exists()) return@all true
            val segment = "${stableSegment(file.recordingId)}.${stableSegment(identity.taskId)}."
            // This matches the current part file and numbered parts named
            // "<recording>.<task>.<n>.part" for this recording and task.
            paths.parent.listFiles().orEmpty().filter {
                it.isFile && it.name.startsWith(segment) && it.name.endsWith(".part") &&
                    (it.name == paths.partFile.name || it.name.removePrefix(segment).removeSuffix(".part").toIntOrNull() != null)
            }.all { !it.exists() || it.delete() } &&
                (!paths.metadata.exists() || paths.metadata.delete()) &&
                File(paths.parent, "${paths.metadata.name}.tmp").let { tmp -> !tmp.exists() || tmp.delete() }
        }
    }

    suspend fun inspectResume(
        request: RecordingSinkRequest,
        expectedSizeBytes: Long? = null,
    ): RecordingResumeInspection {
        if (!identityGate.isCurrent(request.identity)) {
            return RecordingResumeInspection.Rejected("stale import identity")
        }
        val paths = resumablePaths(request)
        // Having no metadata means no checkpoint, so the download starts from byte zero even if a
        // part file exists.
        if (!paths.metadata.isFile) return RecordingResumeInspection.FromZero
        val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
            ?: return RecordingResumeInspection.Rejected("resume metadata unreadable")
        if (!metadata.matches(request)) {
            return RecordingResumeInspection.Rejected("resume metadata identity mismatch")
        }
        // The trusted offset must lie between 0 and the written offset.
        if (metadata.offsetBytes < 0L || metadata.authoritativeSizeBytes < 0L ||
            metadata.trustedOffsetBytes < 0L || metadata.trustedOffsetBytes > metadata.offsetBytes
        ) {
            return RecordingResumeInspection.Rejected("resume metadata bounds invalid")
        }
        // An accepted loss must agree with this checkpoint's sizes and hash. Only MR20 devices may
        // accept a loss that is not an end-marker completion.
        if (metadata.acceptedLoss?.let {
                !it.valid ||
                    (request.identity.deviceType != DeviceType.MR20 && !it.isEndMarkerCompletion) ||
                    it.declaredBytes != metadata.authoritativeSizeBytes ||
                    it.receivedBytes != metadata.offsetBytes ||
                    it.sha256 != metadata.prefixSha256
            } == true
        ) {
            return RecordingResumeInspection.Rejected("accepted loss metadata invalid")
        }
        val committedSource = resolveCommittedSource(paths, metadata)
        // Promotion is recoverable when the final file was committed, or when all bytes (or an
        // accepted loss) were checkpointed, the part file is gone and committed bytes are still
        // found.
        val promotionRecoverable = metadata.committedFinal ||
            (metadata.offsetBytes == metadata.authoritativeSizeBytes ||
                metadata.acceptedLoss?.valid == true) &&
            (!paths.partFile.exists() && committedSource != null)
        val source = when {
            metadata.committedFinal || promotionRecoverable -> {
                committedSource ?: return RecordingResumeInspection.Rejected("committed bytes missing")
            }
            else -> paths.partFile
        }
        // The source must hold at least the checkpointed bytes. Extra bytes are allowed and
        // trimmed below.
        if (!source.isFile || source.length() < metadata.offsetBytes) {
            return RecordingResumeInspection.Rejected("resume bytes missing")
        }
        val promotionSource = promotionRecoverable
        // Bytes past the checkpoint are dropped so the hash below covers exactly the checkpointed
        // prefix. A committed file used for promotion is never truncated here.
        if (!promotionSource && source.length() > metadata.offsetBytes &&
            runCatching { RandomAccessFile(source, "rw").use { it.setLength(metadata.offsetBytes) } }
                .isFailure
        ) {
            return RecordingResumeInspection.Rejected("resume prefix truncate failed")
        }
        if (source.length() != metadata.offsetBytes ||
            sha256(source, metadata.offsetBytes) != metadata.prefixSha256
        ) {
            return RecordingResumeInspection.Rejected("resume prefix validation failed")
        }
        // Legacy MR20 finals have no recorded tail boundary, so their last five bytes are read to
        // check for a footer that may need stripping.
        val hasPossibleFooterSuffix = if (promotionSource &&
            request.identity.deviceType == DeviceType.MR20 && metadata.mr20TailBoundaryVersion == null
        ) {
            // This reads the last min(5, offset) bytes. An offset of 3 reads bytes 0 to 2.
            val tail = readRange(
                source,
                (metadata.offsetBytes - 5L).coerceAtLeast(0L),
                minOf(5L, metadata.offsetBytes),
            ) ?: return RecordingResumeInspection.Rejected("legacy final tail unreadable")
            hasPossibleMr20FooterSuffix(tail)
        } else false
        val effective = when {
            promotionSource || request.identity.deviceType != DeviceType.MR20 ||
                metadata.mr20TailBoundaryVersion != null -> metadata
            else -> {
                // Legacy MR20 checkpoints without a tail boundary are rolled back by up to 5 bytes
                // and re-checkpointed before resuming.
                val offset = (metadata.trustedOffsetBytes - 5L)
                    .coerceAtLeast(0L).let {
                        // A trusted offset of zero means no trusted prefix, so the rollback falls
                        // back to the written offset. For example, trusted 0 and offset 12 resume
                        // at 7, while trusted 20 resumes at 15.
                        if (metadata.trustedOffsetBytes > 0L) it
                        else (metadata.offsetBytes - 5L).coerceAtLeast(0L)
                    }
                val upgraded = metadata.copy(
                    offsetBytes = offset,
                    trustedOffsetBytes = (metadata.trustedOffsetBytes - 5L)
                        .coerceAtLeast(0L),
                    prefixSha256 = sha256(source, offset),
                    mr20TailBoundaryVersion = MR20_TAIL_BOUNDARY_VERSION,
                )
                // The identity is checked again right before the first write, because the import
                // may have been replaced while the prefix hash was computed.
                if (!identityGate.isCurrent(request.identity)) {
                    return RecordingResumeInspection.Rejected("stale import identity")
                }
                // The rolled-back metadata is written before the file is truncated, so a crash in
                // between leaves metadata whose offset is no longer than the bytes on disk.
                if (!upgraded.write(paths.metadata)) {
                    return RecordingResumeInspection.Rejected("legacy tail checkpoint failed")
                }
                if (!truncateAndSync(source, upgraded.offsetBytes)) {
                    return RecordingResumeInspection.Rejected("legacy tail truncate failed")
                }
                upgraded
            }
        }
        return RecordingResumeInspection.Resume(RecordingResumePoint(
            offsetBytes = effective.offsetBytes,
            expectedSizeBytes = effective.authoritativeSizeBytes,
            confirmedPrefixBytes = if (promotionSource) effective.offsetBytes else effective.trustedOffsetBytes,
            committedFinalVisible = promotionSource,
            possibleFooterSuffix = hasPossibleFooterSuffix,
            acceptedLoss = effective.acceptedLoss,
            receivedViaWifi = effective.receivedViaWifi,
        ))
    }

}
