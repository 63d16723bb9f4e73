/*
 * Removes leftover partial MP3 recordings that CandidatePartialCleanupPlanner marks as doomed,
 * then drops their keys from TrustedPrefixStore. purgeTask handles one import task against a
 * caller-given directory and stops with false at the first existing file it cannot delete.
 * purgeOnLogout and purgeExpired share purge, which snapshots every stored entry and builds the
 * carded keys and recording ids from the card file table. purge then plans, deletes the files in
 * the transcription directory and returns how many files it deleted.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

object CandidatePartialCleaner {
    private const val TAG = "CandidatePartialCleaner"

    fun purgeTask(
        task: ImportTask,
        directory: File,
        entries: List<TrustedPrefixStore.Entry>,
        cardedKeys: Set<String>,
        cardedRecordingIds: Set<String>,
        removePrefixes: (Set<String>) -> Boolean = TrustedPrefixStore::removeByKeys
    ): Boolean {
        // Tasks from other device types have nothing to purge, so they count as success.
        if (task.deviceType != DeviceType.HERA_CLIP) return true
        // The length lookup yields null when the MP3 is not a regular file, so the planner never
        // treats such a file as a short partial.
        val doomed = CandidatePartialCleanupPlanner.planForTask(
            task = task,
            entries = entries,
            cardedKeys = cardedKeys,
            cardedRecordingIds = cardedRecordingIds
        ) { recordingId ->
            File(directory, "$recordingId.mp3").takeIf(File::isFile)?.length()
        }
        for (candidate in doomed) {
            val file = File(directory, "${candidate.recordingId}.mp3")
            // A missing file counts as gone, but if an existing file fails to delete,
            // removePrefixes is skipped, so the keys of files already deleted stay in the store.
            if (file.exists() && !file.delete()) return false
        }
        // The Boolean from removing the keys becomes the task's result.
        return removePrefixes(doomed.map { it.key }.toSet())
    }

    fun transcriptionDir(context: Context): File = DeviceTransferLocalTestMode.cardTranscriptionDir(context) {
        File(context.getExternalFilesDir("audioFile"), "transcription")
    }

    /**
     * A null age limit makes the planner treat every entry as expired, whatever its updatedAt.
     */
    suspend fun purgeOnLogout(context: Context): Int = purge(context, maxAgeMillis = null, "登出")

    suspend fun purgeExpired(context: Context, maxAgeMillis: Long = CandidatePartialCleanupPlanner.DEFAULT_TTL_MILLIS): Int {
        return purge(context, maxAgeMillis = maxAgeMillis, reason = "TTL 巡检")
    }

    private suspend fun purge(context: Context, maxAgeMillis: Long?, reason: String): Int = try {
        val entries = TrustedPrefixStore.snapshotEntries()
        // With no stored entries there is nothing to match, so the database is not queried.
        if (entries.isEmpty()) {
            0
        } else {
            val rows = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao().queryAll()
            val cardedKeys = rows.mapNotNull { it.deviceFileKey?.takeIf(String::isNotBlank) }.toSet()
            val cardedRecordingIds = rows.map { SyncedDeviceFileStore.recordingId(it.fileName) }.toSet()
            val clock = System.currentTimeMillis()
            val doomed = CandidatePartialCleanupPlanner.plan(
                entries = entries,
                cardedKeys = cardedKeys,
                cardedRecordingIds = cardedRecordingIds,
                nowMillis = clock,
                maxAgeMillis = maxAgeMillis
            )
            if (doomed.isEmpty()) {
                0
            } else {
                val dictation = transcriptionDir(context)
                var deleted = 0
                doomed.forEach { candidate ->
                    val file = File(dictation, "${candidate.recordingId}.mp3")
                    if (file.exists()) {
                        val bytes = file.length()
                        if (file.delete()) {
                            deleted++
                            Log.i(
                                TAG,
                                "[$reason] 删除未完成 partial: " +
                                    "${candidate.recordingId}.mp3 (${bytes}B)"
                            )
                        } else {
                            Log.w(TAG, "[$reason] 删除失败,保留: ${candidate.recordingId}.mp3")
                        }
                    }
                    // The store entry is dropped for every candidate, whether its file was
                    // missing, deleted or left in place.
                    TrustedPrefixStore.removeByKey(candidate.key)
                }
                Log.i(
                    TAG,
                    "[$reason] 清理完成:候选 ${doomed.size} 条,实删 $deleted 个文件"
                )
                // This counts deleted files only, so it can be smaller than the number of
                // candidates.
                deleted
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the broad catch below does not swallow coroutine
        // cancellation.
        throw exception
    } catch (exception: Exception) {
        Log.w(
            TAG,
            "清理未完成 partial 出错($reason): exception=${exception.diagnosticException()}"
        )
        0
    }
}
