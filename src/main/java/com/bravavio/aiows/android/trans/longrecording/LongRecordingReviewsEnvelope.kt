/*
 * Pairs a success flag with an optional page of long-recording reviews.
 */
package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingReviewsEnvelope(
    val success: Boolean,
    val data: LongRecordingReviewsPage? = null,
)
