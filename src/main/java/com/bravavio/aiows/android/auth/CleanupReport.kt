/*
 * Collects cleanup step failures. hasCriticalFailure is true if any failure is critical, and
 * summary renders each failure as id and error class, for example
 * failed[db:IOException(critical)].
 */
package com.bravavio.aiows.android.auth

/** Failures collected from cleanup steps. */
class CleanupReport(val failures: List<CleanupStepFailure>) {
    val hasCriticalFailure: Boolean
        get() = failures.any(CleanupStepFailure::critical)

    fun summary(): String = if (failures.isEmpty()) {
        "all steps ok"
    } else {
        failures.joinToString(prefix = "failed[", postfix = "]") {
            "${it.id}:${it.error::class.java.simpleName}${if (it.critical) "(critical)" else ""}"
        }
    }
}
