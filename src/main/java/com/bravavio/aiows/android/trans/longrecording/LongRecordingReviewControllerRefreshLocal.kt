/*
 * Returns the pending reviews, the same list refreshCloud falls back to.
 */
package com.bravavio.aiows.android.trans.longrecording

internal fun LongRecordingReviewController.refreshLocal(): List<LongRecordingReviewEntry> {
    return LongRecordingReviews.pending(activity = activity)
}
