package com.bravavio.aiows.android.auth

/**
 * One independent cleanup operation.
 *
 * @param critical whether a failure of this step is critical.
 * @param timeoutMs optional time limit for the step.
 * @param action the cleanup work.
 */
class CleanupStep(
    val id: String,
    val critical: Boolean,
    val timeoutMs: Long? = null,
    val action: suspend () -> Unit,
)
