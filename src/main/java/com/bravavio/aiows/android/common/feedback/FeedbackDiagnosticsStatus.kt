package com.bravavio.aiows.android.common.feedback

/** Diagnostics status attached to a feedback report. */
internal data class FeedbackDiagnosticsStatus(
    val permission: Permission,
    val sdk: Sdk,
    val logRequest: LogRequest
) {
    enum class Permission { GRANTED, DENIED, UNKNOWN }
    enum class Sdk { STARTED, NOT_STARTED, START_FAILED }
    enum class LogRequest { REQUESTED, NOT_ALLOWED, NOT_READY, FAILED }

    /**
     * Returns null for an invalid report id, so no segment is emitted.
     */
    fun machineSegment(reportId: String) = reportId.takeIf(FeedbackReportId::isValid)?.let {
        "[Hera diagnostics v1] permission=${permission.name.lowercase()} sdk=${sdk.name.lowercase()} " +
            "log_request=${logRequest.name.lowercase()} report_id=$it"
    }

    /** Attachment is all-or-none; the note is returned unchanged when the segment does not fit. */
    fun appendWithinBudget(note: String, reportId: String): String =
        machineSegment(reportId)?.let { "$note\n\n$it" }
            ?.takeIf { it.codePointCount(0, it.length) <= 1_000 }
            ?: note
}
