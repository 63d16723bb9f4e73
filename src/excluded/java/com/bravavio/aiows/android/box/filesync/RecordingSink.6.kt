package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

internal class RecordingSink(
    private val truncateBytes: (File, Long) -> Boolean = DEFAULT_TRUNCATE,
) {
    private companion object {
        val DEFAULT_PROMOTE: (File, File) -> Boolean = { part, target ->
            part.renameTo(target)
        }
    }

    private data class ResumablePaths(
        val parent: File,
        val partFile: File,
        val finalFile: File,
        val metadata: File,
    )

    /**
     * The received copy sits beside the final file and embeds the prefix hash, so a different hash
     * names a different file.
     */
    private fun receivedFinal(base: File, sha256: String): File =
        File(base.parentFile, "${base.nameWithoutExtension}.received-$sha256.mp3")

    // The final file is tried first; the received copy only counts when the accepted loss is an end-marker completion.
    private fun resolveCommittedSource(paths: ResumablePaths, metadata: ResumeMetadata): File? {
        /**
         * Order matters: firstOrNull returns the final file whenever both qualify.
         */
        val candidates = mutableListOf<File>()
        candidates += paths.finalFile
        metadata.acceptedLoss
            ?.takeIf { it.valid && it.isEndMarkerCompletion }
            ?.let { candidates += receivedFinal(paths.finalFile, metadata.prefixSha256) }
        /**
         * A candidate counts only if it is a regular file, not a symlink, exactly offsetBytes
         * long, and its first offsetBytes hash to prefixSha256; null when neither matches.
         */
        return candidates.firstOrNull { file ->
            !Files.isSymbolicLink(file.toPath()) &&
                file.isFile &&
                file.length() == metadata.offsetBytes &&
                sha256(file, metadata.offsetBytes) == metadata.prefixSha256
        }
    }

    private fun truncateAndSync(file: File, length: Long): Boolean =
        truncateBytes(file, length)

    private fun syncFile(file: File): Boolean {
        return runCatching {
            // "rw" mode is needed because syncing goes through a writable descriptor; a missing or
            // unwritable file yields false instead of throwing.
            RandomAccessFile(file, "rw").use { raf ->
                raf.fd.sync()
            }
        }.isSuccess
    }
}
