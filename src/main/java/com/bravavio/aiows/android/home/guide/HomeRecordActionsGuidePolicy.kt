/*
 * Decides, per visit, whether the record-actions guide is shown for an owner and tracks the single
 * presentation that may be in progress. onEligibleStable opens a presentation after checking the
 * in-progress flag, the owner, visit exhaustion and any stored disposition. onAcknowledge and
 * onMenuOpened close it and hand back what should be stored, while onInterrupt closes it without
 * storing anything. Every close marks the visit exhausted until onVisitEnded, and
 * requestManualReplay lets the next eligible call bypass both exhaustion and the stored
 * disposition.
 */
package com.bravavio.aiows.android.home.guide

/**
 * Pure rules for the Home record-actions guide (no Android framework deps).
 *
 * Persistence is deferred: the policy never writes to [store]. Terminal
 * transitions return a [PendingPersist] for the caller to apply.
 */
class HomeRecordActionsGuidePolicy(
    private val store: HomeRecordActionsGuideStore,
    private val animatorsEnabled: () -> Boolean
) {
    enum class PresentationMode {
        ANIMATED,
        STATIC
    }

    enum class InterruptReason {
        SCROLL_STARTED,
        ANCHOR_LOST,
        HIGHER_PRIORITY_MODAL,
        LEFT_HOME
    }

    enum class SkipReason {
        NO_OWNER,
        ALREADY_TERMINAL,
        VISIT_EXHAUSTED,
        ALREADY_PRESENTED
    }

    sealed interface Decision {
        data class Present(
            val mode: PresentationMode,
            val manualReplay: Boolean
        ) : Decision

        data class Skip(val reason: SkipReason) : Decision
    }

    data class PendingPersist(
        val ownerId: String,
        val disposition: HomeGuideDisposition
    )

    private var manualReplayPending = false
    private var visitExhausted = false
    private var presenting = false
    private var presentingOwnerId: String = ""
    private var presentingAsReplay = false

    val isPresenting: Boolean get() = presenting
    val hasPendingManualReplay: Boolean get() = manualReplayPending
    /**
     * This is true while a replay is queued or while the current presentation is a replay.
     */
    val hasManualReplayContext: Boolean get() = manualReplayPending || presentingAsReplay

    /**
     * Checks run in a fixed order: an ongoing presentation is checked before a blank owner, and
     * the exhaustion and stored-disposition checks apply only when no replay is queued. For
     * example, if owner "a" already has a stored disposition, this returns Skip(ALREADY_TERMINAL);
     * after requestManualReplay it returns Present with manualReplay true and consumes the queued
     * replay.
     */
    fun onEligibleStable(ownerId: String): Decision {
        if (presenting) return Decision.Skip(SkipReason.ALREADY_PRESENTED)
        if (ownerId.isBlank()) return Decision.Skip(SkipReason.NO_OWNER)

        val manualReplay = manualReplayPending
        if (!manualReplay) {
            if (visitExhausted) return Decision.Skip(SkipReason.VISIT_EXHAUSTED)
            if (store.dispositionOf(ownerId) != null) return Decision.Skip(SkipReason.ALREADY_TERMINAL)
        }

        manualReplayPending = false
        presenting = true
        presentingOwnerId = ownerId
        presentingAsReplay = manualReplay

        // The animator setting is read on each presentation, so a change to it applies from the
        // next one.
        val mode = if (animatorsEnabled()) {
            PresentationMode.ANIMATED
        } else {
            PresentationMode.STATIC
        }
        return Decision.Present(mode = mode, manualReplay = manualReplay)
    }

    fun onAcknowledge(): PendingPersist? = finishWithTerminal(HomeGuideDisposition.DISMISSED)

    fun onMenuOpened(): PendingPersist? = finishWithTerminal(HomeGuideDisposition.COMPLETED)

    /**
     * The reason is ignored, so every reason has the same effect. Without a presentation in
     * progress this does nothing, so it does not mark the visit exhausted either.
     */
    fun onInterrupt(@Suppress("UNUSED_PARAMETER") reason: InterruptReason) {
        if (!presenting) return
        presenting = false
        presentingOwnerId = ""
        presentingAsReplay = false
        visitExhausted = true
    }

    fun onVisitEnded() {
        onInterrupt(InterruptReason.LEFT_HOME)
        // This is cleared after the interrupt, which sets it, so the next visit can present again;
        // a queued replay is kept.
        visitExhausted = false
    }

    fun requestManualReplay() {
        manualReplayPending = true
        // Exhaustion is also cleared, so even if the replay is later cancelled, an earlier close
        // in this visit does not block the next ordinary eligible call.
        visitExhausted = false
    }

    fun cancelManualReplay() {
        manualReplayPending = false
    }

    private fun finishWithTerminal(disposition: HomeGuideDisposition): PendingPersist? {
        // Returns null when no presentation is in progress, for example on a second acknowledge.
        if (!presenting) return null
        val ownerId = presentingOwnerId
        val asReplay = presentingAsReplay
        // State is cleared before the checks below, so the presentation ends even when nothing
        // comes back to persist.
        presenting = false
        presentingOwnerId = ""
        presentingAsReplay = false
        visitExhausted = true
        if (ownerId.isBlank()) return null
        // A replay does not overwrite an already stored disposition
        if (asReplay && store.dispositionOf(ownerId) != null) {
            return null
        }
        // For example, a first-time presentation for "a" closed by onMenuOpened yields
        // PendingPersist("a", COMPLETED).
        return PendingPersist(ownerId, disposition)
    }
}
