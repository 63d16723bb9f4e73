package com.bravavio.aiows.android.auth

/**
 * One independent cleanup operation.
 *
 * @param blocking whether a failure of this step is critical.
 * @param timeoutMs optional time limit for the step.
 * @param execute the cleanup work.
 */
class CleanupStep(
    val id: String,
    blocking: Boolean,
    val timeoutMs: Long? = null,
    execute: suspend () -> Unit,
) {
    val critical: Boolean = blocking
    val action: suspend () -> Unit = execute
}
