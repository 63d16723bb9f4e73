/*
 * Pairs captured snapshot lines with the set of names reported missing.
 */
package com.bravavio.aiows.android.common.feedback

internal data class FeedbackSnapshotCapture(
    val lines: List<String>,
    val missing: Set<String>,
)
