/*
 * Turns a captured snapshot into a report's ordered actions: capped diagnostic lines, an optional
 * end line, then the note body, a flush and a backend enqueue.
 */
package com.bravavio.aiows.android.common.feedback

object FeedbackSubmissionSequence {
    private const val MAX_SNAPSHOT_LINES = 8

    fun afterSnapshot(
        clientReportId: String,
        traceId: String,
        note: String,
        snapshotLines: List<String>,
        completion: FeedbackSnapshotCompletion,
    ): List<FeedbackSubmissionAction> = buildList {
        // Extra lines are dropped, so twelve lines give eight WriteDiagnostic actions.
        snapshotLines
            .take(MAX_SNAPSHOT_LINES)
            .forEach { add(FeedbackSubmissionAction.WriteDiagnostic(it)) }
        // Adds an end line only when the completion yields one for this report.
        completion.formatEndOrNull(clientReportId)?.let {
            add(FeedbackSubmissionAction.WriteDiagnostic(it))
        }
        add(FeedbackSubmissionAction.WriteFeedbackBody(note))
        add(FeedbackSubmissionAction.Flush(traceId, clientReportId, FeedbackFlushStage.FIRST))
        add(FeedbackSubmissionAction.EnqueueBackend(note, traceId, clientReportId))
    }
}
