/*
 * Builds FEEDBACK_SNAPSHOT lines: a fixed header, the event and the report id, then the allowed
 * fields sorted by key, kept within 1024 UTF-8 bytes.
 */
package com.bravavio.aiows.android.common.feedback

import com.bravavio.aiows.android.common.log.TransferLogFormatter

object FeedbackSnapshotFormatter {
    const val MAX_LINE_BYTES = 1024

    fun format(
        clientReportId: String,
        event: FeedbackSnapshotEvent,
        fields: Map<String, Any?> = emptyMap(),
    ): String = requireNotNull(formatOrNull(clientReportId, event, fields))

    fun formatOrNull(
        clientReportId: String,
        event: FeedbackSnapshotEvent,
        fields: Map<String, Any?> = emptyMap(),
    ): String? = runCatching {
        // An invalid report id or any thrown error yields null; format throws instead.
        if (!FeedbackReportId.isValid(clientReportId)) return null
        buildList {
            add("FEEDBACK_SNAPSHOT")
            add("v=1")
            add("event=${event.wireName}")
            add("clientReportId=$clientReportId")
            // Keys outside the event's allowed set are silently dropped.
            fields.toSortedMap().forEach { (key, value) ->
                if (key in event.allowedFields) {
                    val field = "$key=${TransferLogFormatter.encodeAuxiliaryValue(value)}"
                    // Each field is measured against the line built so far. A field that would
                    // pass the limit is skipped, but later shorter ones may still fit.
                    if ((this + field).joinToString(" ").toByteArray(Charsets.UTF_8).size <= MAX_LINE_BYTES) add(field)
                }
            }
        }.joinToString(" ")
    }.getOrNull()
}
