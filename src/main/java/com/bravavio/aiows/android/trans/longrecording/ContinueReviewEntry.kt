/*
 * Continues one entry by passing its key and owner to LongRecordingReviews.
 */
package com.bravavio.aiows.android.trans.longrecording

internal suspend fun LongRecordingReviewController.continueReviewEntry(entry: LongRecordingReviewEntry) {
    LongRecordingReviews.continueReview(activity, entry.key, entry.owner)
}
