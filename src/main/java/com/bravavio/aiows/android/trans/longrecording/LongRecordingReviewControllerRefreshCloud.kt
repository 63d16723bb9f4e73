package com.bravavio.aiows.android.trans.longrecording

import java.util.concurrent.CancellationException


// Falls back to the locally pending reviews and flags the cloud as unavailable when the refresh fails.
internal suspend fun LongRecordingReviewController.refreshCloud(
    onUnavailable: () -> Unit,
): List<LongRecordingReviewEntry> {
    return try {
        LongRecordingReviews.refresh(activity = activity)
    } catch (error: CancellationException) {
        // Rethrown first so coroutine cancellation is not treated as a cloud failure and does not
        // mark the cloud unavailable.
        throw error
    } catch (error: Exception) {
        // The caller is told so it can flag the cloud as unavailable.
        onUnavailable()
        LongRecordingReviews.pending(activity = activity)
    }
}
