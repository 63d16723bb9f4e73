package com.bravavio.aiows.android.box.filesync

/**
 * Outcomes named STOP_BATCH end the batch; CONTINUE_BATCH lets it go on.
 */
enum class Mr20FileOpenFailureOutcome {
    STOP_BATCH_TASK_NOT_DURABLE,
    STOP_BATCH_SESSION_INVALIDATION_FAILED,
    STOP_BATCH_SESSION_RESTART_FAILED,
    BATCH_EXHAUSTED,
    CONTINUE_BATCH
}
