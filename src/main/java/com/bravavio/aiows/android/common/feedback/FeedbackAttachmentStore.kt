/*
 * Stages at most one JPEG per valid report ID under the no-backup directory. Each save is written
 * through a synced cache temp file and renamed into place only while the owner's account epoch is
 * still current. Every entry point holds one shared lock, and each path refuses symbolic links.
 */
package com.bravavio.aiows.android.common.feedback

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken

import java.io.File
import java.nio.file.Files

/** Local staging for feedback image attachments. */
object FeedbackAttachmentStore {
    private const val DIRECTORY = "feedback-attachments"
    /**
     * This is the inclusive upper bound for both saved and read payloads: 512 * 1024 = 524288
     * bytes. Empty payloads are rejected as well.
     */
    const val MAX_BYTES = 512 * 1024
    private val lock = Any()

    fun save(context: Context, reportId: String, bytes: ByteArray, owner: AccountEpochToken): Boolean =
        synchronized(lock) {
            if (!FeedbackReportId.isValid(reportId) || bytes.size !in 1..MAX_BYTES) return false
            val gate = AccountEpochGates.get(context)
            if (!gate.isTokenValid(owner)) return false
            val directory = File(context.noBackupFilesDir, DIRECTORY)
            var temporary: File? = null
            try {
                // The content is fully written and fsynced before the target name exists, so the
                // target is created by a rename rather than by writing in place.
                temporary = File.createTempFile("feedback-", ".tmp", context.cacheDir)
                temporary.outputStream().use {
                    it.write(bytes)
                    it.fd.sync()
                }
                // The directory is created and the rename runs only if the epoch still holds. A
                // failed check throws, and the catch turns that into false.
                gate.commitIfCurrent(owner) {
                    check(!Files.isSymbolicLink(directory.toPath()))
                    check(directory.isDirectory || directory.mkdir())
                    val target = File(directory, "$reportId.jpg")
                    check(!Files.isSymbolicLink(target.toPath()))
                    check(temporary.renameTo(target))
                }
            } catch (_: Exception) {
                false
            } finally {
                // After a successful rename the temp path no longer exists, so this only cleans up
                // after failed attempts.
                temporary?.delete()
            }
        }

    fun read(context: Context, reportId: String): ByteArray? =
        synchronized(lock) {
            runCatching {
                controlledFile(context, reportId)
                    ?.takeIf(File::isFile)
                    ?.takeIf { it.length() in 1..MAX_BYTES.toLong() }
                    ?.readBytes()
            }.getOrNull()
        }

    fun remove(context: Context, reportId: String) = synchronized(lock) {
        controlledFile(context, reportId)?.takeIf(File::exists)?.let {
            check(it.delete())
        }
        Unit
    }

    fun hasAttachments(context: Context): Boolean = synchronized(lock) {
        val directory = File(context.noBackupFilesDir, DIRECTORY)
        Files.isSymbolicLink(directory.toPath()) || directory.listFiles().orEmpty().isNotEmpty()
    }

    fun purge(context: Context) = synchronized(lock) {
        val directory = File(context.noBackupFilesDir, DIRECTORY)
        check(!Files.isSymbolicLink(directory.toPath()))
        directory.listFiles().orEmpty().forEach {
            // An unexpected name, a link, or a non-file throws and aborts the purge, leaving later
            // entries undeleted.
            check(
                Regex("cr_[0-9a-f]{32}[.]jpg")
                    .matches(it.name) && !Files.isSymbolicLink(it.toPath()) && it.isFile
            )
            check(it.delete())
        }
        if (directory.exists()) check(directory.delete())
        // Temp files left behind by saves that never finished.
        context.cacheDir.listFiles().orEmpty()
            .filter { it.name.startsWith("feedback-") && it.name.endsWith(".tmp") }
            .forEach { check(it.delete()) }
    }

    /**
     * Returns null for invalid IDs or symlinked paths, so read and remove quietly skip them.
     */
    private fun controlledFile(context: Context, reportId: String): File? {
        if (!FeedbackReportId.isValid(reportId)) return null
        val directory = File(context.noBackupFilesDir, DIRECTORY)
        if (Files.isSymbolicLink(directory.toPath())) return null
        return File(directory, "$reportId.jpg").takeUnless { Files.isSymbolicLink(it.toPath()) }
    }
}
