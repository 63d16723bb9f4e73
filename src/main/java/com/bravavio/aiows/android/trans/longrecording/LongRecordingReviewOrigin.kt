/*
 * Origin details for a recording, all optional; LongRecordingReviewPresentation.includes reads
 * source and deviceMac.
 */
package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingReviewOrigin(
    val source: Int? = null,
    val deviceMac: String? = null,
    val recordedAt: Long? = null,
    val recordingMode: String? = null,
    val localOnlyDraft: Boolean = false
)
