package com.bravavio.aiows.android.trans.longrecording

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

// Falls back to the locally pending reviews and flags the cloud as unavailable when the refresh fails.
internal suspend fun LongRecordingReviewController.refreshCloud(
    currentUnavailable: Ref.BooleanRef,
): List<LongRecordingReviewEntry> {
    return try {
        LongRecordingReviews.refresh(activity = activity)
    } catch (error: CancellationException) {
        // Rethrown first so coroutine cancellation is not treated as a cloud failure and does not
        // mark the cloud unavailable.
        throw error
    } catch (error: Exception) {
        // The flag is set through the shared ref so the caller sees the failure.
        currentUnavailable.element = true
        LongRecordingReviews.pending(activity = activity)
    }
}
