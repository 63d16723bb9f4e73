package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class RecordingSink(
    private val identityGate: ImportTaskIdentityGate,
) {
    suspend fun begin(request: RecordingSinkRequest): Session? {
        // Nothing is created on disk unless this import attempt is still current.
        if (!identityGate.isCurrent(request.identity)) return null
        val parent = recordingDirectory(request)
        if (!parent.exists() && !parent.mkdirs()) return null

        val safeRecordingId = stableSegment(request.recordingId)
        val safeTaskId = stableSegment(request.identity.taskId)
        val finalFile = File(parent, "$safeRecordingId.mp3")
        val temporaryFile = File(
            parent,
            "$safeRecordingId.$safeTaskId.${request.identity.attemptId}.part",
        )
        if (!discardStaleNonResumableParts(
                parent,
                safeRecordingId,
                safeTaskId,
                temporaryFile,
            )
        ) {
            return null
        }

        val opened = runCatching {
            // Truncates or creates the part file, so each session starts from zero bytes.
            FileOutputStream(temporaryFile, false).use { }
        }
        if (opened.isFailure) return null
        return Session(request, temporaryFile, finalFile)
    }

    // Deletes part files of the same recording and task left behind by other numbered attempts.
    private fun discardStaleNonResumableParts(
        parent: File,
        safeRecordingId: String,
        currentTaskId: String,
        currentTemporaryFile: File,
    ): Boolean {
        val prefix = "$safeRecordingId.$currentTaskId."
        // Only names whose middle segment parses as an Int match, so the receive copy and other
        // suffixes are kept.
        val candidates = parent.listFiles().orEmpty().filter { candidate ->
            candidate.isFile &&
                candidate != currentTemporaryFile &&
                candidate.name.startsWith(prefix) &&
                candidate.name.endsWith(".part") &&
                candidate.name.removePrefix(prefix)
                    .removeSuffix(".part")
                    .toIntOrNull() != null
        }
        // A file that vanished between listing and deletion counts as discarded; any failed delete
        // makes begin return null.
        return candidates.all { stale -> !stale.exists() || stale.delete() }
    }

    private suspend fun copyCommittedPrefixForCurrentReceive(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingResumePoint? {
        if (!identityGate.isCurrent(request.identity)) return null
        val paths = resumablePaths(request)
        val temporaryCopy = File(paths.parent, "${paths.partFile.name}.receive-copy.tmp")
        val mustBeRegularFile = listOf(
            paths.partFile,
            paths.finalFile,
            paths.metadata,
            temporaryCopy,
        )
        // Every path touched here must be a regular file, so any symbolic link among them aborts
        // the receive.
        if (mustBeRegularFile.any { Files.isSymbolicLink(it.toPath()) }) return null
        val original = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
            ?: return null
        val source = resolveCommittedSource(paths, original) ?: return null
        val finalRecoveryValid = original.committedFinal
        // Partial recovery needs no part file on disk, plus either a full offset or a valid
        // accepted loss.
        val partialRecoveryValid = !paths.partFile.exists() &&
            (
                original.offsetBytes == original.authoritativeSizeBytes ||
                    original.acceptedLoss?.valid == true
                )
        if (!original.matches(request) ||
            (!finalRecoveryValid && !partialRecoveryValid) ||
            original.offsetBytes != point.offsetBytes ||
            source.length() != point.offsetBytes ||
            (paths.partFile.exists() && !paths.partFile.isFile) ||
            (temporaryCopy.exists() && !temporaryCopy.isFile)
        ) {
            return null
        }
        val metadata = if (original.committedFinal) {
            original
        } else {
            original.copy(committedFinal = true).also {
                // Committing the final flag is persisted before any copy starts; if the attempt is
                // no longer current or the write fails, nothing is copied.
                if (!identityGate.isCurrent(request.identity) || !it.write(paths.metadata)) return null
            }
        }
        return try {
            FileInputStream(source).use { input ->
                FileOutputStream(temporaryCopy, false).use { output ->
                    input.copyTo(output)
                    // Flushes the copy to storage before the hashes are checked and the atomic
                    // move is made.
                    output.fd.sync()
                }
            }
            // Re-checks after the copy: the attempt must still be current, the source must not
            // have grown or shrunk, and both the source and the synced copy must hash to the
            // committed prefix digest before the part file is replaced.
            if (!identityGate.isCurrent(request.identity) ||
                source.length() != point.offsetBytes ||
                sha256(source, point.offsetBytes) != metadata.prefixSha256 ||
                sha256(temporaryCopy, point.offsetBytes) != metadata.prefixSha256
            ) {
                return null
            }
            Files.move(
                temporaryCopy.toPath(),
                paths.partFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // The attempt may have been superseded while the part file was replaced.
            if (!identityGate.isCurrent(request.identity)) return null
            // The returned point describes a fresh part file, so all committed and loss markers
            // are cleared.
            point.copy(
                committedFinal = false,
                committedPartial = false,
                acceptedLoss = null,
            )
        } catch (e: Exception) {
            // Any failure during copy, hashing or move yields null.
            null
        } finally {
            // The temporary copy never outlives this call.
            if (temporaryCopy.isFile) temporaryCopy.delete()
        }
    }

}
