package com.bravavio.aiows.android.home.view.sse

/**
 * Result of TypewriterFinalizeDecider.decideFinalize; DeltaRelay may carry an empty delta.
 */
sealed interface FinalizeDecision {
    /** Fallback: full relay of the final text */
    data object Fallback : FinalizeDecision
    /** Delta relay: enqueue only the missing delta */
    data class DeltaRelay(val delta: String) : FinalizeDecision
}
