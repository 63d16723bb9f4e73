/*
 * Runs cleanup steps in list order and records each failing step in a CleanupReport instead of
 * stopping, so later steps still run after earlier ones throw or time out.
 */
package com.bravavio.aiows.android.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

object UserScopedCleanupRunner {
    suspend fun run(steps: List<CleanupStep>): CleanupReport {
        val failures = mutableListOf<CleanupStepFailure>()
        for (step in steps) {
            try {
                val timeoutMs = step.timeoutMs
                if (timeoutMs != null) {
                    val completed = withTimeoutOrNull(timeoutMs) {
                        step.action()
                        true
                    }
                    // withTimeoutOrNull yields null when the step overran its limit, and that case
                    // is recorded as a timeout failure.
                    if (completed != true) {
                        throw QuiescenceTimeoutException(step.id, timeoutMs)
                    }
                } else {
                    step.action()
                }
            } catch (e: CancellationException) {
                // Rethrows when the runner's own coroutine was cancelled, ending the loop;
                // otherwise the cancellation came from the step and is recorded.
                currentCoroutineContext().ensureActive()
                failures += CleanupStepFailure(
                    id = step.id,
                    critical = step.critical,
                    error = QuiescenceStepException(step.id, e),
                )
            } catch (e: Exception) {
                failures += CleanupStepFailure(
                    id = step.id,
                    critical = step.critical,
                    error = e,
                )
            }
        }
        return CleanupReport(failures)
    }
}
