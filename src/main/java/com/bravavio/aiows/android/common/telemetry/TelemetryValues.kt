/*
 * Groups allowed metadata values into nested objects, one per vocabulary, each holding inlined
 * string constants. Several strings repeat across vocabularies, for example "transcript" and
 * "unknown", so a value alone does not show which vocabulary it came from; the metadata key it is
 * stored under does. Nothing here checks that a value belongs to its vocabulary.
 */
package com.bravavio.aiows.android.common.telemetry

/**
 * Closed value vocabularies for telemetry metadata.
 */
object TelemetryValues {

    /**
     * Result, FailureReason and FailureStage each offer an UNKNOWN value; StopReason and the
     * smaller sets do not.
     */
    object Result {
        const val SUCCESS = "success"
        const val FAILED = "failed"
        const val CANCELLED = "cancelled"
        const val UNKNOWN = "unknown"
    }

    object FailureReason {
        const val TIMEOUT = "timeout"
        const val NETWORK = "network"
        const val PERMISSION = "permission"
        const val QUOTA_EXCEEDED = "quota_exceeded"
        const val USER_CANCELLED = "user_cancelled"
        const val SERVER_ERROR = "server_error"
        const val LOCAL_FILE = "local_file"
        const val NO_CONTENT = "no_content"
        const val UNKNOWN = "unknown"
    }

    object FailureStage {
        const val DEVICE_NOT_FOUND = "device_not_found"
        const val CONNECT_FAILED = "connect_failed"
        const val DEVICE_VERIFY_FAILED = "device_verify_failed"
        const val ACCOUNT_BIND_FAILED = "account_bind_failed"
        const val PERMISSION_OR_BLUETOOTH = "permission_or_bluetooth"
        const val UNKNOWN = "unknown"
    }

    object StopReason {
        const val USER_STOP = "user_stop"
        const val AUTO_STOP = "auto_stop"
        const val INTERRUPTED = "interrupted"
        const val ERROR = "error"
    }

    object QuotaType {
        const val TRANSCRIPT = "transcript"
        const val AI = "ai"
    }

    object UploadType {
        const val DEVICE_FILE = "device_file"
        const val PHONE_RECORDING = "phone_recording"
    }

    object TaskType {
        const val TRANSCRIPT = "transcript"
        const val RESULT = "result"
        const val UPLOAD = "upload"
    }

    object ContentType {
        const val SUMMARY = "summary"
        const val TRANSCRIPT = "transcript"
        const val ACTION_ITEMS = "action_items"
    }

    object ActionType {
        const val COPY = "copy"
        const val SHARE = "share"
        const val EDIT = "edit"
        const val CHECK_ACTION = "check_action"
        const val ASK_AI = "ask_ai"
    }

    object TriggerSource {
        /**
         * Same string as FailureReason.QUOTA_EXCEEDED, though the two sit in different
         * vocabularies.
         */
        const val QUOTA_EXCEEDED = "quota_exceeded"
        const val FEATURE = "feature"
        const val MANUAL = "manual"
    }

    /**
     * Only two values exist, with no neutral or unknown option.
     */
    object Feedback {
        const val SATISFIED = "satisfied"
        const val DISSATISFIED = "dissatisfied"
    }
}
