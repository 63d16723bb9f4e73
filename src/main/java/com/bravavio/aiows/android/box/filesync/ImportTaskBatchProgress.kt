package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.eventbus.AppEvent

/**
 * Converts current-task exact progress into a byte-domain batch fraction.
 *
 * Files without exact or Clip-estimated sizes block only the batch fraction; the
 * current-file fraction and ordinal stay available on their own.
 */
internal object ImportTaskBatchProgress {
    /**
     * Returns a byte fraction only when the supplied live event matches both the current
     * task attempt and the current file.
     */
    fun currentFileFraction(
        task: ImportTask,
        identity: ImportTaskIdentity?,
        event: AppEvent.FileSyncProgressEvent?,
    ): Double? {
        // No current file means no fraction, even when a matching event arrives.
        val file = task.currentFile ?: return null
        val progress = event?.fileByteProgress
        // Every guard must hold; a stale attempt, paused recording or a mismatched file key all
        // yield null rather than a wrong fraction.
        if (identity == null ||
            progress == null ||
            !identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task)) ||
            task.phase != ImportTaskPhase.RUNNING || file.state != ImportFileState.IMPORTING ||
            event.state != DeviceFileSyncManager.FileSyncState.SYNCING || event.pausedByRecording ||
            event.identity?.sameAttempt(identity) != true ||
            !progress.identity.sameAttempt(identity) ||
            progress.fileKey != file.key(task.deviceMac) ||
            progress.declared <= 0L ||
            progress.received !in 0L..progress.declared
        ) {
            return null
        }
        // Example: 2_500 of 10_000 declared bytes gives 0.25; declared is positive here, so no
        // division by zero.
        return progress.received.toDouble() / progress.declared
    }

    /** Exact byte weight only; a missing or negative size is an unknown instead of a guess. */
    private fun exactWeight(file: ImportTaskFile): Long? =
        (file.progressSizeBytes ?: file.catalogSizeBytes)?.takeIf { it >= 0L }

    /**
     * Device-specific display estimate: Clip files without an exact size are weighted by
     * their duration at 4000 bytes per second.
     */
    private fun weight(task: ImportTask, file: ImportTaskFile): Long? =
        exactWeight(file)
            ?: if (task.deviceType == DeviceType.HERA_CLIP && file.durationSec > 0) {
                // Example: a 90-second Clip file weighs 360_000 bytes.
                file.durationSec.toLong() * 4_000L
            } else {
                null
            }

    /** True while an unfinished Clip task still has files weighted by duration estimates. */
    fun usesEstimatedSizes(task: ImportTask): Boolean =
        !(task.phase == ImportTaskPhase.COMPLETED && task.doneCount == task.files.size) &&
            task.deviceType == DeviceType.HERA_CLIP &&
            task.files.any { exactWeight(it) == null && it.durationSec > 0 }

    /**
     * Byte-weighted overall fraction of one exact attempt.
     *
     * Live bytes from the event count only for the current file when the event and its
     * byte progress belong to the same attempt; other unfinished files use their recovered
     * byte counts. The result stays below 1 until the whole import completes.
     */
    fun overallFraction(
        task: ImportTask,
        identity: ImportTaskIdentity?,
        event: AppEvent.FileSyncProgressEvent?,
    ): Double? {
        // An empty file list would give a zero total, so it returns null before weighting.
        if (identity == null || task.files.isEmpty() ||
            !identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))
        ) {
            return null
        }
        // Only a completed task with every file done reports 1.0; everything else is capped below
        // it.
        if (task.phase == ImportTaskPhase.COMPLETED && task.doneCount == task.files.size) return 1.0

        val weights = task.files.map { weight(task, it) }
        // One unknown weight makes the byte domain incomplete, so the batch fraction is withheld
        // entirely.
        if (weights.any { it == null }) return null
        val total = weights.sumOf { it!! }.toDouble()
        if (total <= 0.0) return null
        val progress = event?.fileByteProgress
        val sameEventAttempt = event?.identity?.sameAttempt(identity) == true
        // Live bytes need an event and progress from the same attempt, plus the current file's
        // key.
        val liveAllowed = sameEventAttempt &&
            progress != null &&
            progress.identity.sameAttempt(identity) &&
            progress.received >= 0L &&
            progress.fileKey == task.currentFile?.key(task.deviceMac)

        var completed = 0.0
        task.files.forEachIndexed { index, file ->
            val weight = weights[index]!!.toDouble()
            completed += when (file.state) {
                ImportFileState.DONE -> weight
                else -> {
                    // The live count applies only to the current index; other unfinished files
                    // fall back to recovered bytes, or zero.
                    val received = if (liveAllowed && index == task.currentIndex) {
                        event?.fileByteProgress?.received
                    } else {
                        file.bleShortReadRecovery?.receivedBytes
                    }
                    (received ?: 0L).toDouble().coerceIn(0.0, weight)
                }
            }
        }
        // Example: weights 100 and 300, first done, 150 live on second gives 250/400 = 0.625.
        return (completed / total).coerceIn(0.0, 0.999)
    }

    /** One-based ordinal of the file being imported, when it matches [liveFileName]. */
    fun currentOrdinal(
        task: ImportTask,
        liveFileName: String?,
    ): Int? =
        (task.currentIndex + 1).takeIf {
            // The ordinal is shown only while the current file is importing under the same name as
            // the live event.
            task.phase == ImportTaskPhase.RUNNING &&
                task.currentFile?.state == ImportFileState.IMPORTING &&
                task.currentFile?.name == liveFileName
        }
}
