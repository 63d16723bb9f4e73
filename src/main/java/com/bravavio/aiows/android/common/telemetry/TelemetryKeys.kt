/*
 * Declares metadata key names as inlined string constants, each the lowercase snake_case form of
 * its name. TelemetryValues has objects whose names match several keys, such as FailureStage and
 * StopReason, but nothing here ties a key to its vocabulary.
 */
package com.bravavio.aiows.android.common.telemetry

/**
 * Telemetry metadata key constants for call sites.
 */
object TelemetryKeys {
    const val PLAN_ID = "plan_id"
    const val ENTRY_POINT = "entry_point"
    const val TRIGGER_SOURCE = "trigger_source"
    const val ACTION_TYPE = "action_type"
    const val CONTENT_TYPE = "content_type"
    const val CAN_RETRY = "can_retry"
    const val MEETING_AGE_BUCKET = "meeting_age_bucket"
    const val HAS_MEETING_ANCHOR = "has_meeting_anchor"
    const val QUERY_HASH = "query_hash"
    const val RESULT_STATUS = "result_status"
    const val QUOTA_TYPE = "quota_type"
    const val BILLING_PERIOD = "billing_period"
    const val FEEDBACK = "feedback"
    const val PREVIOUS_FAILURE_REASON = "previous_failure_reason"
    const val FAILURE_REASON = "failure_reason"
    const val UPLOAD_TYPE = "upload_type"
    const val FAILURE_STAGE = "failure_stage"
    /**
     * A raw millisecond duration and a bucketed duration are separate keys.
     */
    const val DURATION_MS = "duration_ms"
    const val DURATION_BUCKET = "duration_bucket"
    const val STOP_REASON = "stop_reason"
    const val TASK_TYPE = "task_type"
}
