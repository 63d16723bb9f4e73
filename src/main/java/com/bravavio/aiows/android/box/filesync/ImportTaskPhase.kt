/*
 * Defines the phases an import task can be in, plus a predicate that tells the one active phase
 * apart from all the others.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * The import task's lifecycle phase.
 */
enum class ImportTaskPhase {
    RUNNING,
    PAUSED_USER,
    PAUSED_RECORDING,
    PAUSED_AWAITING_USER,
    PAUSED_EXHAUSTED,
    RECONCILING,
    STOP_RECONCILING,
    NEEDS_REVIEW,
    INTERRUPTED,
    SETTINGS_REQUIRED,
    COMPLETED,
    PARTIAL_DONE;

    /** Every phase except [RUNNING] is static. */
    fun isStatic(): Boolean = when (this) {
        // The when has no else branch, so a new constant will not compile until it is sorted here.
        RUNNING -> false
        PAUSED_USER,
        PAUSED_RECORDING,
        PAUSED_AWAITING_USER,
        PAUSED_EXHAUSTED,
        RECONCILING,
        STOP_RECONCILING,
        NEEDS_REVIEW,
        INTERRUPTED,
        SETTINGS_REQUIRED,
        COMPLETED,
        PARTIAL_DONE -> true
    }
}
