package com.bravavio.aiows.android.box.filesync

/**
 * Pairs the retry reservation flag with the resume point held in zero.
 */
data class Mr20ShortReadRetirement(
    val retryReserved: Boolean,
    val zero: RecordingResumePoint,
)
