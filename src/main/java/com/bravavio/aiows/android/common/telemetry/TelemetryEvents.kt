/*
 * Declares the event names as compile-time string constants, so call sites share one spelling
 * instead of retyping literals. Each value is the lowercase snake_case form of its constant name.
 * Because const val is inlined, callers in other modules keep the old string until they are
 * recompiled.
 */
package com.bravavio.aiows.android.common.telemetry

/**
 * Telemetry event name constants for call sites.
 */
object TelemetryEvents {
    const val RECORDING_STARTED = "recording_started"
    const val RECORDING_COMPLETED = "recording_completed"
    const val RECORDING_FAILED = "recording_failed"
    /**
     * Unlike the recording lifecycle names around it, this one has no started, completed or failed
     * suffix.
     */
    const val RECORDING_PIPELINE = "recording_pipeline"
    const val DEVICE_BIND_STARTED = "device_bind_started"
    const val DEVICE_BIND_FAILED = "device_bind_failed"
    const val DEVICE_BIND_RETRY_CLICKED = "device_bind_retry_clicked"
    const val UPLOAD_STARTED = "upload_started"
    const val UPLOAD_FAILED = "upload_failed"
    const val MEETING_DETAIL_VIEWED = "meeting_detail_viewed"
    const val MEETING_CONTENT_VIEWED = "meeting_content_viewed"
    const val MEETING_VALUE_ACTION = "meeting_value_action"
    const val OLD_MEETING_REOPENED = "old_meeting_reopened"
    const val AI_QUESTION_SENT = "ai_question_sent"
    const val AI_ANSWER_SHOWN = "ai_answer_shown"
    const val AI_ANSWER_FAILED = "ai_answer_failed"
    const val QUOTA_EXCEEDED_SHOWN = "quota_exceeded_shown"
    const val PAYWALL_VIEWED = "paywall_viewed"
    const val PURCHASE_STARTED = "purchase_started"
    const val AI_FEEDBACK_CLICKED = "ai_feedback_clicked"
    const val TASK_RETRY_CLICKED = "task_retry_clicked"
    const val AI_RETRY_CLICKED = "ai_retry_clicked"
}
