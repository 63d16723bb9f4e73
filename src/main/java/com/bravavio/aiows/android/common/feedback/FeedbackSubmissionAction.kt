/*
 * Models each submission step as a value; FeedbackSubmissionSequence emits them as diagnostic
 * lines, then the note body, a first-stage flush and a backend enqueue.
 */
package com.bravavio.aiows.android.common.feedback

/** Ordered side effects for submitting one background diagnostics report. */
sealed interface FeedbackSubmissionAction {
    data class WriteDiagnostic(val line: String) : FeedbackSubmissionAction

    data class WriteFeedbackBody(val note: String) : FeedbackSubmissionAction

    /**
     * Flush and EnqueueBackend carry the same trace and report identifiers.
     */
    data class Flush(
        val traceId: String,
        val clientReportId: String,
        val stage: FeedbackFlushStage,
    ) : FeedbackSubmissionAction

    data class EnqueueBackend(
        val note: String,
        val traceId: String,
        val clientReportId: String,
    ) : FeedbackSubmissionAction
}
