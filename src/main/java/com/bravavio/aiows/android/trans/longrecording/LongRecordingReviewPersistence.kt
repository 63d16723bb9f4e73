/*
 * Reads and writes each owner's review entries as one whole list.
 */
package com.bravavio.aiows.android.trans.longrecording

interface LongRecordingReviewPersistence {
    fun read(owner: String): List<LongRecordingReviewEntry>
    fun write(owner: String, entries: List<LongRecordingReviewEntry>)
}
