/*
 * Closed set of three stateless outcomes a finalize step can report.
 */
package com.bravavio.aiows.android.home.data

sealed interface FinalizeOutcome {
    data object DeltaRelay : FinalizeOutcome

    data object Fallback : FinalizeOutcome

    data object Discarded : FinalizeOutcome
}
