/*
 * Looks up presentation origins for the given reviews, like cloudOrigins but with cloud claims
 * disallowed.
 */
package com.bravavio.aiows.android.trans.longrecording

internal suspend fun LongRecordingReviewController.localOrigins(
    currentReviews: List<LongRecordingReviewEntry>,
): Map<String, LongRecordingReviewOrigin> {
    return LongRecordingReviews.presentationOrigins(
        activity = activity,
        reviews = currentReviews,
        allowCloudClaim = false,
    )
}
