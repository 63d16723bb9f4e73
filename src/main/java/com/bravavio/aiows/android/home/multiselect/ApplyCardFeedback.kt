/*
 * Adapts the controller's card-feedback step into a function value that takes a delete feedback
 * ticket.
 */
package com.bravavio.aiows.android.home.multiselect

class ApplyCardFeedback(
    private val controller: HomeMultiSelectController,
) : (HomeDeleteFeedbackPolicy.Ticket) -> Unit {
    override fun invoke(ticket: HomeDeleteFeedbackPolicy.Ticket) {
        controller.applyCardFeedback(ticket)
    }
}
