package com.bravavio.aiows.android.common.feedback

/** Feedback report data together with the worker's run attempt. */
data class FeedbackWorkerPayload(
    val note: String,
    val traceId: String,
    val clientReportId: String,
    val runAttempt: Int,
)
