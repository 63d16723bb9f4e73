package com.bravavio.aiows.android.trans.longrecording

/**
 * Pairs a success flag with an optional long-recording task.
 */
data class LongRecordingTaskEnvelope(
    val success: Boolean,
    val data: LongRecordingTask? = null,
)
