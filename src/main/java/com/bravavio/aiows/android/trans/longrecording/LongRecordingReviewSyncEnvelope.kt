package com.bravavio.aiows.android.trans.longrecording

/**
 * Sync result with a success flag, defaulting to false and null.
 */
data class LongRecordingReviewSyncEnvelope(
    val success: Boolean = false,
    val data: LongRecordingReviewSyncResult? = null
)
