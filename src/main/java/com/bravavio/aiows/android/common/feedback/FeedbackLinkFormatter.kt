/*
 * Builds one space-separated FEEDBACK_LINK line that ties a client report id to the backend
 * feedback id and trace token, or returns null.
 */
package com.bravavio.aiows.android.common.feedback

import com.bravavio.aiows.android.common.log.TransferLogFormatter

/** 生成反馈日志与日志平台排障之间的最小链接。 */
object FeedbackLinkFormatter {
    fun formatOrNull(clientReportId: String, feedbackId: String?, traceToken: String): String? =
        runCatching {
            // A malformed report id, or a missing or blank feedback id or trace token, returns
            // null. Any thrown error also yields null. The report id is written unencoded because
            // it has passed the cr_ hex check.
            if (!FeedbackReportId.isValid(clientReportId) ||
                feedbackId.isNullOrBlank() || traceToken.isBlank()
            ) return null
            listOf(
                "FEEDBACK_LINK", "v=1", "clientReportId=$clientReportId",
                "feedbackId=${TransferLogFormatter.encodeAuxiliaryValue(feedbackId)}",
                "trace=${TransferLogFormatter.encodeAuxiliaryValue(traceToken)}",
            ).joinToString(" ")
        }.getOrNull()
}
