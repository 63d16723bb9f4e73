/*
 * Decides whether a recording is long enough to need review, and whether a stored review entry
 * still matches a card temp, a device row or a server task. Millisecond readings and manifest
 * segments are reduced to whole seconds before the five-hour check. Each matcher returns false or
 * null when an identity conflicts.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.common.network.bean.TempData
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

object LongRecordingReviewPolicy {
    const val MARKER = "long-recording-review"
    const val STATUS = "awaiting_review"
    const val THRESHOLD_SECONDS: Long = 5 * 60 * 60

    /**
     * Five hours is 18,000 s, and exactly 18,000 already needs review; a null duration never does.
     */
    fun requiresReview(durationSeconds: Long?): Boolean =
        durationSeconds != null && durationSeconds >= THRESHOLD_SECONDS

    // Largest non-negative millisecond value, converted to whole seconds.
    fun durationSeconds(vararg milliseconds: Long?): Long? =
        milliseconds.filterNotNull().filter { it >= 0L }.maxOrNull()?.let { it / 1000L }

    /**
     * Negative entries count as zero, so [3600, -5, 14400] sums to 18000.
     */
    fun manifestDuration(seconds: List<Int>): Long =
        seconds.sumOf { it.coerceAtLeast(0).toLong() }

    fun confirmedCardTemp(
        entry: LongRecordingReviewEntry,
        objectKey: String?,
        temp: TempData?
    ): TempData? {
        temp ?: return null
        // A null key on either side skips this check; only two different keys reject the temp.
        if (entry.objectKey != null && objectKey != null && entry.objectKey != objectKey) return null
        val reviewTaskId = temp.transcriptionReview?.taskId
        if (entry.taskId != null && reviewTaskId != null && entry.taskId != reviewTaskId) return null
        val marker = temp.meetingTaskStatusText?.substringBefore(':')?.trim()
        // Without the marker, only a temp still awaiting review is confirmed.
        val measuredStale = marker != MARKER && !isWaiting(temp.transcriptionReview?.state)
        if (measuredStale) return null
        // Clears the review and maps status 0, 1 or 3 to 3, leaving others as they are; the status
        // text is dropped only when it carried the marker.
        return temp.copy(
            transcriptionReview = null,
            meetingTaskStatus = if (temp.meetingTaskStatus in setOf(0, 1, 3)) 3 else temp.meetingTaskStatus,
            meetingTaskStatusText = temp.meetingTaskStatusText.takeIf { marker != MARKER }
        )
    }

    fun matchesPresentation(
        entry: LongRecordingReviewEntry,
        cardId: String?,
        deviceFileKey: String?
    ): Boolean {
        // Match by card identity; only a row without one falls back to file identity.
        val rowCardId = cardId?.takeIf { it.isNotBlank() }
        if (rowCardId != null) return entry.cardId == rowCardId
        val key = deviceFileKey?.takeIf { it.isNotBlank() } ?: return false
        return key in entry.deviceFileKeys
    }

    fun ownsDeviceRow(
        entry: LongRecordingReviewEntry,
        row: CardFileInfoEntity,
        reimport: Boolean,
        currentReimport: Boolean
    ): Boolean {
        if (row.ownerFingerprint != entry.owner) return false
        // A row is owned only when currentReimport agrees with the reimport flag.
        return if (reimport)
            // A null or blank row cardId passes, because takeIf yields null, which is not false; a
            // device source must also match both the row's key and path.
            currentReimport && row.cardId?.takeIf { it.isNotBlank() }?.equals(entry.cardId) != false &&
                entry.deviceSources.orEmpty().any {
                    it.deviceFileKey == row.deviceFileKey &&
                        it.path == row.audioFilePath
                }
        else
            !currentReimport && (row.cardId == entry.cardId || row.cardId == null && entry.sessionRequestJson != null)
    }

    /**
     * A null entry objectKey accepts any task key; confirmedAt must be non-blank.
     */
    internal fun confirmedByServer(entry: LongRecordingReviewEntry, task: LongRecordingTask): Boolean =
        task.taskId == entry.taskId &&
            task.cardId == entry.cardId &&
            (entry.objectKey == null || entry.objectKey == task.objectKey) &&
            !task.confirmedAt.isNullOrBlank() &&
            task.status in setOf("pending", "processing", "completed", "failed", "archived")

    /**
     * A null confirmationRequired counts only through the status.
     */
    fun isWaiting(status: String?, confirmationRequired: Boolean? = null): Boolean =
        status == STATUS || confirmationRequired == true
}
