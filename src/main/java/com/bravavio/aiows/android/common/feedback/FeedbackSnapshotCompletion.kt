/*
 * Renders the END snapshot line, which records how long capture took and what was missing.
 */
package com.bravavio.aiows.android.common.feedback

data class FeedbackSnapshotCompletion(
    val elapsedMs: Long,
    val missing: Set<String>,
    val timedOut: Boolean,
) {
    /**
     * Throws if the report id is invalid.
     */
    fun formatEnd(clientReportId: String): String = requireNotNull(formatEndOrNull(clientReportId))

    /**
     * partial is true on a timeout or any missing name. elapsedMs is clamped to 0..2000, so 3500
     * becomes 2000. missing is sorted and comma-joined, or "-" when empty.
     */
    fun formatEndOrNull(clientReportId: String): String? = FeedbackSnapshotFormatter.formatOrNull(
        clientReportId,
        FeedbackSnapshotEvent.END,
        mapOf(
            "partial" to (timedOut || missing.isNotEmpty()),
            "elapsedMs" to elapsedMs.coerceIn(0, FeedbackSnapshotContract.TIMEOUT_MS),
            "timeout" to timedOut,
            "missing" to missing.sorted().joinToString(",").ifEmpty { "-" },
        ),
    )
}
