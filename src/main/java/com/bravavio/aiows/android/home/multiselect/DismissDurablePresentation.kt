/*
 * Adapts the controller's dismissal of durable delete presentation into a function value that
 * takes a ticket.
 */
package com.bravavio.aiows.android.home.multiselect

class DismissDurablePresentation(
    private val controller: HomeMultiSelectController,
) : (HomeDeleteFeedbackPolicy.Ticket) -> Unit {
    override fun invoke(ticket: HomeDeleteFeedbackPolicy.Ticket) {
        controller.dismissDurablePresentation(ticket)
    }
}
