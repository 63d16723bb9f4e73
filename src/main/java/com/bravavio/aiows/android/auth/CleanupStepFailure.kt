/*
 * Records one failed cleanup step, whether it is critical, and its error.
 */
package com.bravavio.aiows.android.auth

class CleanupStepFailure(
    val id: String,
    val critical: Boolean,
    val error: Throwable,
)
