/*
 * Gathers the audio files behind a long-recording review entry and later checks that they are
 * unchanged. current holds only while the epoch token is valid and the entry still matches a live
 * ledger record. parts collects candidate paths, keeps non-empty regular files under two app
 * directories, and records size, time, device and inode for each. It returns the list only if
 * current still holds after the scan. valid compares a file against that snapshot.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import android.system.Os
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20ExplicitReimports
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LongRecordingReviewAudio {

    /**
     * Device and inode come from Os.stat, so valid can tell when a different file now sits at the
     * same path.
     */
    data class Part(
        val path: String,
        val title: String,
        val size: Long,
        val modified: Long,
        val durationSeconds: Long,
        val device: Long,
        val inode: Long
    )

    /**
     * False on a bad token, an owner mismatch or any exception. Device keys may differ only when
     * both records track reimport preparation, and a completed record must be approved and not
     * restored.
     */
    fun current(context: Context, entry: LongRecordingReviewEntry, epoch: AccountEpochToken): Boolean = runCatching {
        if (!AccountEpochGates.get(context).isTokenValid(epoch) || entry.owner != epoch.ownerFingerprint) return@runCatching false
        LongRecordingReviews.ledger(context).entries(entry.owner).any { modern ->
            modern.key == entry.key &&
                    modern.lifecycle == entry.lifecycle &&
                    modern.objectKey == entry.objectKey &&
                    (
                            modern.deviceFileKeys == entry.deviceFileKeys ||
                                    (entry.reimportPreparationTracked == true && modern.reimportPreparationTracked == true)
                            ) &&
                    modern.localPath == entry.localPath &&
                    !modern.discarded &&
                    (!modern.completed || (modern.approved && !modern.restored))
        }
    }.getOrDefault(false)

    suspend fun parts(context: Context, entry: LongRecordingReviewEntry, epoch: AccountEpochToken): List<Part> = withContext(Dispatchers.IO) {
        if (!current(context, entry, epoch)) return@withContext emptyList()
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        // Candidates are built in order from device sources, then database rows for keys without a
        // source, then the local path with the entry's title. A row must match owner, key and
        // card. A null card is rejected when an explicit reimport intent exists.
        val candidates = entry.deviceSources.orEmpty().map { Triple(it.path, File(it.path).nameWithoutExtension, it.durationSeconds) } +
            entry.deviceFileKeys.filter { key -> entry.deviceSources.orEmpty().none { it.deviceFileKey == key } }.mapNotNull { key ->
                dao.queryByDeviceFileKey(key)?.takeIf {
                    it.ownerFingerprint == entry.owner && it.deviceFileKey == key && it.cardId == entry.cardId &&
                            (entry.cardId != null || !Mr20ExplicitReimports.hasCurrentIntent(context, entry.owner, key))
                }?.let { entity -> entity.audioFilePath?.let { Triple(it, File(it).nameWithoutExtension, entity.duration.toLong()) } }
            } + entry.localPath.let { listOfNotNull(it?.let { path -> Triple(path, entry.title, entry.durationSeconds) }) }
        // Only files inside the app's own recording directories are accepted.
        val roots = listOfNotNull(
            context.getExternalFilesDir("audioFile")?.let { File(it, "transcription") },
            File(context.filesDir, "device_import_recordings")
        ).map { it.canonicalFile.toPath() }
        // Paths are canonicalized before the root check, and files that fail stat are dropped.
        // Duplicate paths keep the first.
        return@withContext candidates.mapNotNull { (path, title, duration) ->
            val file = runCatching { File(path).canonicalFile }.getOrNull()?.takeIf { item ->
                item.isFile && item.length() > 0 && roots.any { root -> item.toPath().startsWith(root) }
            } ?: return@mapNotNull null
            runCatching {
                val stat = Os.stat(file.path)
                Part(file.path, title, file.length(), file.lastModified(), duration, stat.st_dev, stat.st_ino)
            }.getOrNull()
        }.distinctBy { it.path }.takeIf { current(context, entry, epoch) } ?: emptyList()
    }

    /**
     * A stat failure or changed size, time, device or inode gives false.
     */
    fun valid(context: Context, entry: LongRecordingReviewEntry, epoch: AccountEpochToken, part: Part): Boolean {
        if (!current(context, entry, epoch)) return false
        return runCatching {
            val file = File(part.path); val stat = Os.stat(part.path)
            file.canonicalPath == part.path && file.isFile && file.length() == part.size && file.lastModified() == part.modified &&
                    stat.st_dev == part.device && stat.st_ino == part.inode
        }.getOrDefault(false)
    }
}
