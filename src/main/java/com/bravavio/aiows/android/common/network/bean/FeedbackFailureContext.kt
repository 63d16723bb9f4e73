package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * What the user was doing when a failure they report happened, sent with their feedback.
 *
 * - [occurredAtSource]: "failure" when [occurredAtMs] is the failure's own time, "observed" when it
 *   is the time the failure was noticed.
 * - [screenshotStatus]: captured / omitted / unavailable / failed.
 * - [diagnosticLog]: whether a diagnostics log upload was requested with the report.
 */
data class FeedbackFailureContext(
    @SerializedName("incident_id") val incidentId: String,
    val page: String,
    val operation: String,
    val stage: String,
    @SerializedName("error_code") val errorCode: String,
    @SerializedName("task_id") val taskId: String? = null,
    @SerializedName("card_id") val cardId: String? = null,
    @SerializedName("occurred_at_ms") val occurredAtMs: Long,
    @SerializedName("occurred_at_source") val occurredAtSource: String,
    @SerializedName("report_id") val reportId: String? = null,
    @SerializedName("screenshot_status") val screenshotStatus: String? = null,
    @SerializedName("diagnostic_log") val diagnosticLog: String? = null,
) {
    companion object {
        /** A new incident; each call gets its own incidentId. */
        fun create(
            page: String,
            operation: String,
            stage: String,
            errorCode: String,
            taskId: String?,
            occurredAtMs: Long,
            occurredAtSource: String,
            cardId: String?,
        ): FeedbackFailureContext = FeedbackFailureContext(
            incidentId = UUID.randomUUID().toString(),
            page = page,
            operation = operation,
            stage = stage,
            errorCode = errorCode,
            taskId = taskId,
            cardId = cardId,
            occurredAtMs = occurredAtMs,
            occurredAtSource = occurredAtSource,
        )
    }
}
