/*
 * Assembles a space-separated FEEDBACK_FLUSH line from a report ID, a flush stage and a trace
 * token, and only the token is escaped through the transfer log encoder.
 */
package com.bravavio.aiows.android.common.feedback

import com.bravavio.aiows.android.common.log.TransferLogFormatter

/** Builds the single-line FEEDBACK_FLUSH marker, or null when the inputs are invalid. */
internal object FeedbackFlushFormatter {
    fun formatOrNull(
        clientReportId: String,
        stage: FeedbackFlushStage,
        traceToken: String
    ): String? = runCatching {
        // An invalid ID or a blank trace yields null, and any exception from the encoder is also
        // turned into null by runCatching.
        if (!FeedbackReportId.isValid(clientReportId) || traceToken.isBlank()) return@runCatching null
        listOf(
            "FEEDBACK_FLUSH",
            "v=1",
            "event=request",
            "stage=${stage.wireName}",
            "clientReportId=$clientReportId",
            "trace=${TransferLogFormatter.encodeAuxiliaryValue(traceToken)}"
        ).joinToString(" ")
    }.getOrNull()
}
