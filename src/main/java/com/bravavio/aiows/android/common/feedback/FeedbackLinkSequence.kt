/*
 * Lists the actions to run after the backend accepts a feedback: an optional diagnostic link line,
 * then the second-stage flush.
 */
package com.bravavio.aiows.android.common.feedback

object FeedbackLinkSequence {
    fun afterBackendSuccess(
        clientReportId: String,
        feedbackId: String,
        traceId: String,
        traceToken: String,
    ): List<FeedbackSubmissionAction> = buildList {
        // The diagnostic line is queued before the second flush.
        FeedbackLinkFormatter.formatOrNull(clientReportId, feedbackId, traceToken)
            ?.let { add(FeedbackSubmissionAction.WriteDiagnostic(it)) }
        // The flush is added even when the link line is null, for example when the trace token is
        // blank.
        add(FeedbackSubmissionAction.Flush(traceId, clientReportId, FeedbackFlushStage.SECOND))
    }
}
