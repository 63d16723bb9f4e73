/*
 * Firmware is written to a sibling ".part" file, and it is renamed into place only after a
 * byte-count check and an optional MD5 check pass. Progress reporting, cancellation polling and
 * integrity checks all happen inside writeAndVerify. Stale files are cleared both before writing
 * and just before the rename, and any exception is rethrown after cleanup.
 */
package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.upgrade.ApkInstaller
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

/**
 * Streams a firmware body into `destination + ".part"` and renames it to
 * `destination` once the declared size and MD5 match. Any failure deletes
 * both the partial and the destination file.
 */
object FirmwareDownloadFileStore {
    /**
     * Each read fills up to 64 KiB, and every chunk is written to the output in one call.
     */
    private const val BUFFER_SIZE = 64 * 1024

    fun writeAndVerify(
        input: InputStream,
        contentLength: Long,
        destination: File,
        expectedSize: Long?,
        expectedMd5: String?,
        onProgress: (percent: Int) -> Unit,
        isCancelled: () -> Boolean = { false },
    ): File {
        val partial = partialFile(destination)
        deleteOrThrow(destination)
        deleteOrThrow(partial)
        // A zero or negative expected size counts as undeclared, so no size check runs. Example:
        // expectedSize 0 and contentLength 2000 give declaredBytes null and totalBytes 2000.
        val declaredBytes = expectedSize?.takeIf { it > 0L }
        // When neither size is positive, totalBytes stays 0 and no progress is reported.
        val totalBytes = declaredBytes ?: contentLength.takeIf { it > 0L } ?: 0L
        var writtenBytes = 0L
        var lastProgress = -1

        try {
            FileOutputStream(partial).use { fileStream ->
                BufferedOutputStream(fileStream).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        throwIfCancelled(isCancelled)
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue

                        writtenBytes += read
                        // The declared size also bounds the bytes written,
                        // whatever Content-Length says.
                        if (declaredBytes != null && writtenBytes > declaredBytes) {
                            throw FirmwareIntegrityException(
                                FirmwareIntegrityException.Reason.SIZE,
                            )
                        }
                        output.write(buffer, 0, read)
                        if (totalBytes > 0) {
                            // Example: 1500 of 2000 bytes gives 75. If Content-Length undercounts,
                            // 2500 of 2000 gives 125, which is capped at 100.
                            val pct = (writtenBytes * 100L / totalBytes)
                                .toInt()
                                .coerceIn(0, 100)
                            // Only a rising percentage fires the callback, so many reads within
                            // the same percent report it once.
                            if (pct > lastProgress) {
                                lastProgress = pct
                                onProgress(pct)
                            }
                        }
                    }
                    output.flush()
                    // Syncing pushes the data to storage before it is hashed and renamed.
                    fileStream.fd.sync()
                }
            }
            // A cancellation after the final read still aborts before verification.
            throwIfCancelled(isCancelled)

            // This catches a body that is too short, since an overrun has already thrown inside
            // the loop.
            if (declaredBytes != null && writtenBytes != declaredBytes) {
                throw FirmwareIntegrityException(FirmwareIntegrityException.Reason.SIZE)
            }
            // A null or blank MD5 skips hashing, and the comparison ignores hex letter case.
            if (!expectedMd5.isNullOrBlank()) {
                val actualMd5 = ApkInstaller.md5(partial)
                if (!expectedMd5.equals(actualMd5, ignoreCase = true)) {
                    throw FirmwareIntegrityException(FirmwareIntegrityException.Reason.MD5)
                }
            }
            // Removes any file that appeared at the destination during the download, so the rename
            // has a clear path.
            deleteOrThrow(destination)
            if (!partial.renameTo(destination)) throw IOException("failed to rename firmware partial file")
            return destination
        } catch (e: Exception) {
            // Never leave a partial or unverified firmware file behind.
            partial.delete()
            destination.delete()
            throw e
        }
    }

    /**
     * The temp path is the absolute destination path plus ".part".
     */
    fun partialFile(destination: File): File = File(destination.absolutePath + ".part")

    private fun deleteOrThrow(file: File) {
        if (file.exists() && !file.delete()) throw IOException("failed to delete stale firmware file")
    }

    private fun throwIfCancelled(isCancelled: () -> Boolean) {
        // Cancellation surfaces as an IO interruption, not an integrity failure.
        if (isCancelled()) throw InterruptedIOException("firmware download cancelled")
    }
}
