/*
 * Holds one feedback submission's report id and trace, and combines them with a note into a worker
 * payload.
 */
package com.bravavio.aiows.android.common.feedback

/**
 * 单次用户反馈提交的身份。
 *
 * [clientReportId] 标识一次反馈事件；[traceId] 是该事件提交时使用的 trace。
 */
data class FeedbackReportIdentity(
    val clientReportId: String,
    val traceId: String,
) {
    fun workerPayload(note: String): FeedbackWorkerPayload =
        FeedbackWorkerPayload(note = note, traceId = traceId, clientReportId = clientReportId, 0)
}
