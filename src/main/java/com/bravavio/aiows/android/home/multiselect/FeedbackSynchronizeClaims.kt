/*
 * Passes the feedback ticket to synchronizeOriginalClaims and returns its result unchanged.
 */
package com.bravavio.aiows.android.home.multiselect

private fun HomeMultiSelectController.feedbackSynchronizeClaims(ticket: HomeDeleteFeedbackPolicy.Ticket) =
    synchronizeOriginalClaims(ticket)
