package com.bravavio.aiows.android.trans.longrecording

object LongRecordingReminderPolicy {
    // Keys under which a dismissal hides this entry; the task key only applies while no object key exists.
    fun identities(entry: LongRecordingReviewEntry): Set<String> {
        return buildSet {
            add("entry/${entry.key}")
            if (entry.objectKey == null) entry.taskId?.let { add("task/$it") }
            if (entry.cardId != null && entry.objectKey != null) {
                add("audio/${entry.cardId}/${entry.objectKey}")
            }
        }
    }

    /**
     * An entry stays pending only while none of its identity keys appear in the dismissed set.
     */
    fun pending(
        entries: List<LongRecordingReviewEntry>,
        dismissed: Set<String>,
    ): List<LongRecordingReviewEntry> = entries.filterNot { entry ->
        identities(entry).any(dismissed::contains)
    }

    /**
     * True only when every entry is dismissed; an empty list returns false, so no entries never
     * counts as suppressed.
     */
    fun suppressed(
        entries: List<LongRecordingReviewEntry>,
        dismissed: Set<String>,
    ): Boolean = entries.isNotEmpty() && pending(entries, dismissed).isEmpty()
}
