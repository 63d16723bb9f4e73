/*
 * Looks up presentation origins for the given reviews through the controller's activity, with
 * cloud claims allowed.
 */
package com.bravavio.aiows.android.trans.longrecording

internal suspend fun LongRecordingReviewController.cloudOrigins(
    currentReviews: List<LongRecordingReviewEntry>,
): Map<String, LongRecordingReviewOrigin> {
    return LongRecordingReviews.presentationOrigins(
        activity = activity,
        reviews = currentReviews,
        allowCloudClaim = true,
    )
}
