/*
 * Loads the pending review entries for the controller's activity.
 */
package com.bravavio.aiows.android.trans.longrecording

internal fun LongRecordingReviewController.loadPendingEntries(): List<LongRecordingReviewEntry> =
    LongRecordingReviews.pending(activity)
