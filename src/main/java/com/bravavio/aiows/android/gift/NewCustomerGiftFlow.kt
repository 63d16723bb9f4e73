/*
 * Runs a new-customer gift claim through display phases, using the read and submit calls plus a
 * checkpoint that lets an interrupted claim resume after restart. The initial phase comes from the
 * checkpoint's saved recovery state. claim reads, marks the checkpoint pending, then submits,
 * while refresh only reads; both pass results to apply, which picks the phase from the snapshot
 * state and checkpoint. Cancellation is rethrown and other failures are swallowed.
 */
package com.bravavio.aiows.android.gift

import java.util.concurrent.CancellationException

class NewCustomerGiftFlow(
    private val read: suspend () -> GiftSnapshot,
    private val submit: suspend () -> GiftSnapshot,
    private val checkpoint: GiftClaimCheckpoint = MemoryGiftClaimCheckpoint()
) {
    var phase: GiftPhase = when (checkpoint.recovery()) {
        GiftRecovery.PENDING -> GiftPhase.CONFIRMING
        GiftRecovery.RETRY_FEEDBACK -> GiftPhase.RETRY
        GiftRecovery.NONE -> GiftPhase.HIDDEN
    }
        private set
    var snapshot: GiftSnapshot? = null
        private set
    var beforeClaim: Long? = null
        private set

    val hasPendingClaim get() = checkpoint.recovery() != GiftRecovery.NONE

    fun retryFeedbackPresented() {
        if (phase == GiftPhase.RETRY && checkpoint.recovery() == GiftRecovery.RETRY_FEEDBACK) {
            checkpoint.saveRecovery(GiftRecovery.NONE)
        }
    }

    fun acknowledge() {
        if (phase == GiftPhase.SUCCESS && checkpoint.storePending(false)) {
            phase = GiftPhase.HIDDEN
        }
    }

    suspend fun refresh() {
        try {
            apply(read())
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            // A failed read leaves an in-progress confirmation untouched; otherwise a pending
            // checkpoint still shows CONFIRMING.
            if (phase != GiftPhase.CONFIRMING) {
                phase = if (checkpoint.pending()) GiftPhase.CONFIRMING else GiftPhase.HIDDEN
                snapshot = null
            }
        }
    }

    suspend fun claim() {
        if (phase != GiftPhase.READY && phase != GiftPhase.RETRY) return
        // Cleared first so a stale count from an earlier claim never survives a failed read.
        beforeClaim = null
        phase = GiftPhase.CONFIRMING
        try {
            val latest = read()
            require(latest.valid())
            if (latest.state != "eligible") {
                // Phase is already CONFIRMING here, so apply turns claimed into SUCCESS.
                if (latest.state == "claimed") check(checkpoint.storePending(true))
                apply(latest)
                return
            }
            snapshot = latest
            beforeClaim = latest.remaining
            // Saved before submit so an interrupted request is still marked pending.
            check(checkpoint.storePending(true)) { "Could not save gift request checkpoint" }
            apply(submit())
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            // Failures leave the flow confirming until a later refresh.
            return
        }
    }

    private fun apply(value: GiftSnapshot) {
        require(value.valid())
        val wasConfirming = phase == GiftPhase.CONFIRMING
        snapshot = value
        // Eligible while pending means the claim did not take, so RETRY_FEEDBACK is saved and the
        // branch below yields RETRY.
        if (value.state == "eligible" && checkpoint.pending()) {
            checkpoint.saveRecovery(GiftRecovery.RETRY_FEEDBACK)
        }
        phase = when (value.state) {
            "eligible" -> if (wasConfirming || phase == GiftPhase.RETRY || checkpoint.recovery() == GiftRecovery.RETRY_FEEDBACK) {
                GiftPhase.RETRY
            } else {
                GiftPhase.READY
            }
            "claimed" -> {
                // Claimed shows SUCCESS only while claiming, already succeeded or recovering;
                // otherwise it stays hidden.
                if (wasConfirming || phase == GiftPhase.SUCCESS || checkpoint.recovery() != GiftRecovery.NONE) {
                    if (checkpoint.recovery() == GiftRecovery.RETRY_FEEDBACK) checkpoint.storePending(true)
                    GiftPhase.SUCCESS
                } else {
                    GiftPhase.HIDDEN
                }
            }
            else -> GiftPhase.HIDDEN
        }
    }
}
