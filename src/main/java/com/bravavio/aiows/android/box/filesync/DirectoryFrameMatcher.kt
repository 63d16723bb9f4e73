package com.bravavio.aiows.android.box.filesync

/**
 * Classifies a directory listing by comparing the reported entry count with
 * the number of entries collected; a missing count means the listing timed out.
 */
internal object DirectoryFrameMatcher {

    enum class DirCollectResult { TIMED_OUT, COUNT_MISMATCH, COMPLETE }

    /**
     * A null count means no completion frame arrived; any count difference, including extra
     * entries, is a mismatch.
     */
    fun classify(reportedCount: Int?, actualCount: Int): DirCollectResult = when {
        reportedCount == null -> DirCollectResult.TIMED_OUT
        reportedCount != actualCount -> DirCollectResult.COUNT_MISMATCH
        else -> DirCollectResult.COMPLETE
    }
}
