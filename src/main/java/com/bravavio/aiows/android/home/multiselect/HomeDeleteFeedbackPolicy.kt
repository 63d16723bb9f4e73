/*
 * Pure rules for delete feedback. A Ticket pairs a generation with the account epoch, and the
 * checks require that epoch to equal the current token, so tickets from another account or a
 * superseded generation are ignored. A null current token never matches a ticket's epoch.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.auth.AccountEpochToken

object HomeDeleteFeedbackPolicy {
    const val UNDO_WINDOW_MS = 5_000L

    data class Ticket(val generation: Int, val epoch: AccountEpochToken)

    enum class Phase { UNDO, PROCESSING, SUCCESS, ATTENTION }

    fun accepts(displayed: Ticket?, incoming: Ticket, current: AccountEpochToken?): Boolean =
        displayed == incoming && incoming.epoch == current

    fun canRecoverUnacceptedOnReentry(
        ticket: Ticket,
        current: AccountEpochToken?,
        hasReceipt: Boolean,
        running: Boolean
    ): Boolean = ticket.epoch == current && !hasReceipt && !running

    /**
     * Retry selection needs the origin ticket still displayed and current, the target in the same
     * epoch, and the phase ATTENTION.
     */
    fun canSelectPendingRetry(
        displayed: Ticket?,
        origin: Ticket,
        target: Ticket,
        current: AccountEpochToken?,
        phase: Phase?
    ): Boolean = accepts(displayed, origin, current) && target.epoch == current && phase == Phase.ATTENTION

    /**
     * A null phase passes, so a retry can show when no phase is known.
     */
    fun canPresentRetry(phase: Phase?, visible: Boolean): Boolean =
        !visible && phase != Phase.UNDO && phase != Phase.PROCESSING
}
