/*
 * Decides how an MR20 import batch continues after a file fails to open. Invalidation and failure
 * persistence both always run, in that order. Their results are then checked, and a failed
 * invalidation takes precedence over a failure that was not persisted.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20FileOpenFailureOutcome {
    STOP_BATCH_TASK_NOT_DURABLE,
    STOP_BATCH_SESSION_INVALIDATION_FAILED,
    STOP_BATCH_SESSION_RESTART_FAILED,
    BATCH_EXHAUSTED,
    CONTINUE_BATCH
}

/**
 * Invalidates the session and persists the failure first; a fresh session is only restarted when
 * both succeeded and another file follows.
 */
suspend fun resolveMr20FileOpenFailure(
    hasSuccessor: Boolean,
    invalidatePollutedSession: suspend () -> Boolean,
    persistFailure: suspend () -> ImportTaskApplyResult,
    restartFreshSession: suspend () -> Boolean,
): Mr20FileOpenFailureOutcome {
    val invalidated = invalidatePollutedSession()
    // Runs even when invalidation failed, so the failure is still recorded.
    val persisted = persistFailure()
    if (!invalidated) {
        return Mr20FileOpenFailureOutcome.STOP_BATCH_SESSION_INVALIDATION_FAILED
    }
    // Any result other than Applied counts as not durable.
    if (persisted !is ImportTaskApplyResult.Applied) {
        return Mr20FileOpenFailureOutcome.STOP_BATCH_TASK_NOT_DURABLE
    }
    if (!hasSuccessor) {
        return Mr20FileOpenFailureOutcome.BATCH_EXHAUSTED
    }
    // The restart is the only step that runs conditionally.
    return if (restartFreshSession()) {
        Mr20FileOpenFailureOutcome.CONTINUE_BATCH
    } else {
        Mr20FileOpenFailureOutcome.STOP_BATCH_SESSION_RESTART_FAILED
    }
}
