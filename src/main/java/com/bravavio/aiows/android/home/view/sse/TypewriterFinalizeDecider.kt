package com.bravavio.aiows.android.home.view.sse

/**
 * Tracks whether a finalize path is registered for a turn and decides
 * how the final text should be relayed to the typewriter.
 */
class TypewriterFinalizeDecider {

    private var finalizeRegisteredTurn: Int? = null
    /**
     * Kept apart from the turn because a null turn can be registered and must still match a null
     * query.
     */
    private var hasFinalizeRegistered = false

    /**
     * Registers a finalize path for [turn].
     */
    fun markFinalizeRegistered(turn: Int?) {
        // Only one turn is tracked; registering a new turn replaces the previous one.
        finalizeRegisteredTurn = turn
        hasFinalizeRegistered = true
    }

    /**
     * Returns `true` when a finalize path is registered for [turn].
     */
    fun isFinalizeRegisteredFor(turn: Int?): Boolean =
        hasFinalizeRegistered && finalizeRegisteredTurn == turn

    /**
     * Unconditional clear of the registered finalize path.
     */
    fun clearFinalizeRegistered() {
        hasFinalizeRegistered = false
        finalizeRegisteredTurn = null
    }

    /**
     * Decides between relaying only the missing delta and a full fallback relay.
     *
     * Returns [FinalizeDecision.DeltaRelay] with the remainder of [finalText] when it starts
     * with [displayedText] + [pendingText] and both a typewriter and a streaming bubble exist;
     * otherwise [FinalizeDecision.Fallback].
     */
    fun decideFinalize(
        finalText: String,
        displayedText: String,
        pendingText: String,
        hasTypewriter: Boolean,
        hasStreamingBubble: Boolean,
    ): FinalizeDecision {
        // Without both a typewriter and a streaming bubble there is no text to extend.
        if (!hasTypewriter || !hasStreamingBubble) return FinalizeDecision.Fallback
        val candidate = displayedText + pendingText
        // Any mismatch in shown or queued text means the final text diverged, so it is relayed in
        // full.
        if (!finalText.startsWith(candidate)) return FinalizeDecision.Fallback
        // E.g. final "Hello world", shown "Hello", pending " wo" gives delta "rld"; equal text
        // gives "".
        return FinalizeDecision.DeltaRelay(finalText.substring(candidate.length))
    }
}
